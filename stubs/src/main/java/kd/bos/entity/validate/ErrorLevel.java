// Stand-in for the host platform, written from the callers.
package kd.bos.entity.validate;

/** Level of a validation message; an Error stops the operation for the bill. */
public enum ErrorLevel {
	Error
}
