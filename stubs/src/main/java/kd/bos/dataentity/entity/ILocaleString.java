// Stand-in for the host platform, written from the callers: a multi-language text; the stand-in
// holds one language only.
package kd.bos.dataentity.entity;

public interface ILocaleString {

	String getLocaleValue();

	/** Stand-in factory: a text in the one language the stand-in knows. */
	static ILocaleString of(String text) {
		return new ILocaleString() {
			public String getLocaleValue() {
				return text;
			}

			public String toString() {
				return text == null ? "" : text;
			}
		};
	}
}
