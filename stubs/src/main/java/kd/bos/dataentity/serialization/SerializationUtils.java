// Stand-in for the host platform, written from the callers.
package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * JSON with Gson. Platform objects (kd.bos.*: data entities, metadata, filters) and JDK classes
 * without a Gson adapter of their own are written as their text; whatever still fails (for
 * example a cycle) is written as the object's text.
 */
public class SerializationUtils {

	private static final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().setDateFormat("yyyy-MM-dd HH:mm:ss")
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
			.registerTypeAdapterFactory(new AsText()).create();

	public static String toJsonString(Object o) {
		try {
			return gson.toJson(o);
		} catch (RuntimeException | StackOverflowError e) {
			return gson.toJson(String.valueOf(o));
		}
	}

	public static <T> T fromJsonString(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	/** Writes platform objects and JDK types Gson would read field by field as text. */
	private static class AsText implements TypeAdapterFactory {

		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<?> raw = type.getRawType();
			String name = raw.getName();
			boolean platform = name.startsWith("kd.bos.") && !name.startsWith("kd.bos.entity.botp.")
					&& !name.startsWith("kd.bos.entity.filter.");
			boolean jdk = !platform && (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk."))
					&& reflective(gson, type);
			if (!platform && !jdk) {
				return null;
			}
			return new TypeAdapter<T>() {
				@Override
				public void write(JsonWriter out, T value) throws IOException {
					if (value == null) {
						out.nullValue();
					} else {
						out.value(String.valueOf(value));
					}
				}

				@Override
				public T read(JsonReader in) throws IOException {
					in.skipValue();
					return null;
				}
			};
		}

		private boolean reflective(Gson gson, TypeToken<?> type) {
			try {
				return gson.getDelegateAdapter(this, type).getClass().getName().contains("Reflective");
			} catch (RuntimeException e) {
				return true;
			}
		}
	}
}
