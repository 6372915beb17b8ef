// Stand-in for the host platform: the data engine behind the stand-in's ORM helpers. It is not a
// host class; the other stand-in classes (and the example program) call it.
//
// Schema: on first use every classpath resource "kd-schema.json" is read (entity key -> table,
// pk, fields, entries, operations; see stubs/README.md). Data: one H2 in-memory database, a
// table per entity (FID + F<FIELD> columns) and per entry (<TABLE>_<ENTRY>: FID, FPARENTID,
// FSEQ, F<FIELD>).
// Filters, selectors and ordering are evaluated in memory on whole objects.
//
// Public static API:
//   type(entity)                          MainEntityType or null; entityKeys() all keys
//   operationClasses(entity, op, kind)    class names under operations.<op>.<kind> ("plugins",
//                                         "validators"); empty when none
//   load(entity, filters, orderBy)        whole objects matching all filters
//   loadById(entity, pk) / loadByIds(entity, pks)   whole objects (missing ids skipped)
//   query(entity, selectors, filters, orderBy, limit) flat rows (DynamicObjectCollection)
//   queryDataSet(entity, selectors, filters, orderBy) the same rows as a DataSet
//   queryPrimaryKeys(entity, filters, orderBy, limit)
//   save(objects)                         insert or update; gives ids to new objects and rows
//   giveIds(bill) / noId(pk)              ids for a new bill and its rows; the empty-id test
//   delete(entity, filters) / deleteByIds(entity, pks)  rows with their entry rows
//   execute(sql, params)                  plain SQL on the H2 database
//   genLongIds(count)                     ids from one sequence
//   importData(reader)                    rows of a JSON data file (entity -> list of rows)
//   plain / toLong / toDecimal / toDate / toBoolean / compare   the conversions the stand-in uses
package kd.bos.standin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Engine {

	private static Map<String, MainEntityType> types;
	private static final Map<String, JsonObject> operations = new HashMap<>();
	private static Connection conn;
	private static final AtomicLong sequence = new AtomicLong(1_000_000_000L);

	private Engine() {
	}

	// ---------------------------------------------------------------- schema

	private static synchronized void init() {
		if (types != null) {
			return;
		}
		Map<String, MainEntityType> all = new LinkedHashMap<>();
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Enumeration<URL> urls = (cl == null ? Engine.class.getClassLoader() : cl).getResources("kd-schema.json");
			while (urls.hasMoreElements()) {
				try (JsonReader reader = new JsonReader(
						new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8))) {
					reader.setLenient(true);
					for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
						all.put(e.getKey(), buildType(e.getKey(), e.getValue().getAsJsonObject()));
					}
				}
			}
			types = all;
			conn = DriverManager.getConnection("jdbc:h2:mem:kdstandin;DB_CLOSE_DELAY=-1");
			for (MainEntityType t : all.values()) {
				createTable(t, null);
				for (DynamicProperty p : t.getProperties()) {
					if (p instanceof EntryProp) {
						createTable(((EntryProp) p).getDynamicCollectionItemPropertyType(), t);
					}
				}
			}
		} catch (Exception e) {
			types = null;
			throw new IllegalStateException("stand-in schema could not be loaded", e);
		}
	}

	private static MainEntityType buildType(String key, JsonObject def) {
		String table = def.has("table") ? def.get("table").getAsString() : key.toUpperCase();
		boolean textPk = def.has("pk") && "text".equals(def.get("pk").getAsString());
		MainEntityType t = new MainEntityType(key, textPk);
		t.setAlias(table);
		t.addProperty(textPk ? new DynamicProperty("id", "text") : new BigIntProp("id"));
		addFields(t, def.getAsJsonObject("fields"));
		if (def.has("entries")) {
			for (Map.Entry<String, JsonElement> e : def.getAsJsonObject("entries").entrySet()) {
				DynamicObjectType et = new DynamicObjectType(e.getKey());
				et.setAlias(table + "_" + e.getKey().toUpperCase());
				et.addProperty(new BigIntProp("id"));
				et.addProperty(new DynamicProperty("seq", "int"));
				addFields(et, e.getValue().getAsJsonObject().getAsJsonObject("fields"));
				t.addProperty(new EntryProp(e.getKey(), et));
			}
		}
		if (def.has("operations")) {
			operations.put(key, def.getAsJsonObject("operations"));
		}
		return t;
	}

	private static void addFields(DynamicObjectType t, JsonObject fields) {
		if (fields == null) {
			return;
		}
		for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
			String name = f.getKey();
			String ft = f.getValue().getAsString();
			if (ft.startsWith("ref:")) {
				t.addProperty(new BasedataProp(name, ft.substring(4), null));
			} else if (ft.startsWith("ref@")) {
				t.addProperty(new BasedataProp(name, null, ft.substring(4)));
			} else if ("long".equals(ft)) {
				t.addProperty(new BigIntProp(name));
			} else {
				t.addProperty(new DynamicProperty(name, ft));
			}
		}
	}

	private static String sqlType(DynamicProperty p) {
		switch (p.getFieldType()) {
		case "long":
			return "BIGINT";
		case "int":
			return "INT";
		case "decimal":
			return "DECIMAL(38,10)";
		case "date":
			return "TIMESTAMP";
		case "boolean":
			return "BOOLEAN";
		case "ref":
			String target = ((BasedataProp) p).getBaseEntityId();
			return target != null && types.containsKey(target) && types.get(target).isTextPk() ? "VARCHAR" : "BIGINT";
		default:
			return "VARCHAR";
		}
	}

	private static void createTable(DynamicObjectType t, MainEntityType owner) throws SQLException {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getAlias()).append(" (");
		List<String> cols = new ArrayList<>();
		for (DynamicProperty p : t.getProperties()) {
			if (!(p instanceof EntryProp)) {
				cols.add(p.getColumn() + " " + sqlType(p) + ("id".equals(p.getName()) ? " PRIMARY KEY" : ""));
			}
		}
		if (owner != null) {
			cols.add("FPARENTID " + sqlType(owner.getProperty("id")));
		}
		sql.append(String.join(", ", cols)).append(')');
		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			ps.execute();
		}
	}

	public static MainEntityType type(String entity) {
		init();
		return entity == null ? null : types.get(entity);
	}

	public static List<String> entityKeys() {
		init();
		return new ArrayList<>(types.keySet());
	}

	public static List<String> operationClasses(String entity, String op, String kind) {
		init();
		List<String> names = new ArrayList<>();
		JsonObject ops = operations.get(entity);
		if (ops != null && ops.has(op) && ops.getAsJsonObject(op).has(kind)) {
			for (JsonElement e : ops.getAsJsonObject(op).getAsJsonArray(kind)) {
				names.add(e.getAsString());
			}
		}
		return names;
	}

	private static MainEntityType require(String entity) {
		MainEntityType t = type(entity);
		if (t == null) {
			throw new IllegalArgumentException("no schema for entity " + entity);
		}
		return t;
	}

	// ---------------------------------------------------------------- loading

	private static Object pkOf(MainEntityType t, Object pk) {
		pk = plain(pk);
		return pk == null ? null : t.isTextPk() ? pk.toString() : toLong(pk);
	}

	/** Reads whole objects; pks null means all rows. */
	private static synchronized List<DynamicObject> read(MainEntityType t, List<Object> pks) {
		Map<Object, DynamicObject> byId = new LinkedHashMap<>();
		String where = "";
		if (pks != null) {
			if (pks.isEmpty()) {
				return new ArrayList<>();
			}
			where = " WHERE %s IN (" + String.join(",", Collections.nCopies(pks.size(), "?")) + ")";
		}
		try {
			try (PreparedStatement ps = conn.prepareStatement(
					"SELECT * FROM " + t.getAlias() + String.format(where, "FID") + " ORDER BY FID")) {
				setParams(ps, pks == null ? null : pks.toArray());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						DynamicObject obj = new DynamicObject(t);
						fill(obj, t, rs);
						byId.put(obj.getPkValue(), obj);
					}
				}
			}
			for (DynamicProperty p : t.getProperties()) {
				if (!(p instanceof EntryProp) || byId.isEmpty()) {
					continue;
				}
				DynamicObjectType et = ((EntryProp) p).getDynamicCollectionItemPropertyType();
				try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + et.getAlias()
						+ String.format(where, "FPARENTID") + " ORDER BY FPARENTID, FSEQ, FID")) {
					setParams(ps, pks == null ? null : pks.toArray());
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							DynamicObject parent = byId.get(rs.getObject("FPARENTID"));
							if (parent != null) {
								fill(parent.getDynamicObjectCollection(p.getName()).addNew(), et, rs);
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		if (pks == null) {
			return new ArrayList<>(byId.values());
		}
		List<DynamicObject> list = new ArrayList<>();
		for (Object pk : new LinkedHashSet<>(pks)) {
			if (byId.get(pk) != null) {
				list.add(byId.get(pk));
			}
		}
		return list;
	}

	private static void fill(DynamicObject obj, DynamicObjectType t, ResultSet rs) throws SQLException {
		for (DynamicProperty p : t.getProperties()) {
			if (p instanceof EntryProp) {
				continue;
			}
			Object v = rs.getObject(p.getColumn());
			if (v instanceof Timestamp) {
				v = new Date(((Timestamp) v).getTime());
			} else if (v instanceof BigDecimal) {
				v = normalize((BigDecimal) v);
			} else if ("mtext".equals(p.getFieldType())) {
				v = ILocaleString.of((String) v);
			}
			obj.set(p.getName(), v);
		}
	}

	private static BigDecimal normalize(BigDecimal d) {
		d = d.stripTrailingZeros();
		return d.scale() < 0 ? d.setScale(0) : d;
	}

	public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
		List<DynamicObject> list = new ArrayList<>();
		for (Object[] c : contexts(require(entity), filters, null, orderBy)) {
			list.add((DynamicObject) c[0]);
		}
		return list.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadById(String entity, Object pk) {
		MainEntityType t = type(entity);
		Object id = t == null ? null : pkOf(t, pk);
		if (id == null) {
			return null;
		}
		List<DynamicObject> list = read(t, Collections.singletonList(id));
		return list.isEmpty() ? null : list.get(0);
	}

	public static DynamicObject[] loadByIds(String entity, Object[] pks) {
		MainEntityType t = require(entity);
		List<Object> ids = new ArrayList<>();
		for (Object pk : pks) {
			Object id = pkOf(t, pk);
			if (id != null) {
				ids.add(id);
			}
		}
		return read(t, ids).toArray(new DynamicObject[0]);
	}

	// ---------------------------------------------------------------- filters and queries

	/** The values of a dotted path on an object; a bound entry gives only its bound row. */
	private static List<Object> values(DynamicObject obj, String path, String entry, DynamicObject row) {
		List<Object> out = new ArrayList<>();
		walk(obj, path.split("\\."), 0, entry, row, out);
		return out;
	}

	private static void walk(DynamicObject obj, String[] segs, int i, String entry, DynamicObject row, List<Object> out) {
		DynamicProperty p = obj.getDynamicObjectType().getProperty(segs[i]);
		boolean last = i == segs.length - 1;
		if (p instanceof EntryProp) {
			if (last) {
				return;
			}
			if (segs[i].equals(entry)) {
				if (row != null) {
					walk(row, segs, i + 1, null, null, out);
				}
				return;
			}
			for (DynamicObject r : obj.getDynamicObjectCollection(segs[i])) {
				walk(r, segs, i + 1, null, null, out);
			}
		} else if (p == null) {
			out.add(last ? plain(obj.getRaw(segs[i])) : null);
		} else if (last || p instanceof BasedataProp && i + 2 == segs.length && "id".equals(segs[i + 1])) {
			Object v = plain(obj.getRaw(segs[i]));
			// an empty reference ("ref" or "ref.id") is compared as id 0, the value the host stores for it
			out.add(v == null && p instanceof BasedataProp ? Long.valueOf(0L) : v);
		} else if (p instanceof BasedataProp) {
			DynamicObject ref = obj.getDynamicObject(segs[i]);
			if (ref == null) {
				out.add(null);
			} else {
				walk(ref, segs, i + 1, null, null, out);
			}
		} else {
			out.add(null);
		}
	}

	private static boolean matches(DynamicObject obj, QFilter[] filters, String entry, DynamicObject row) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(path -> values(obj, path, entry, row))) {
					return false;
				}
			}
		}
		return true;
	}

	/** Matching (object, bound entry row) pairs; with an entry, one pair per row. */
	private static List<Object[]> contexts(MainEntityType t, QFilter[] filters, String entry, String orderBy) {
		List<Object[]> out = new ArrayList<>();
		for (DynamicObject obj : read(t, null)) {
			if (entry == null) {
				if (matches(obj, filters, null, null)) {
					out.add(new Object[] { obj, null });
				}
				continue;
			}
			DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
			if (rows.isEmpty() && matches(obj, filters, entry, null)) {
				out.add(new Object[] { obj, null });
			}
			for (DynamicObject row : rows) {
				if (matches(obj, filters, entry, row)) {
					out.add(new Object[] { obj, row });
				}
			}
		}
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			String[] keys = orderBy.split(",");
			out.sort((a, b) -> {
				for (String k : keys) {
					String[] parts = k.trim().split("\\s+");
					List<Object> va = values((DynamicObject) a[0], parts[0], entry, (DynamicObject) a[1]);
					List<Object> vb = values((DynamicObject) b[0], parts[0], entry, (DynamicObject) b[1]);
					int c = compare(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
					if (c != 0) {
						return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
					}
				}
				return 0;
			});
		}
		return out;
	}

	/** Parsed selectors: {name, path or null, literal}. */
	private static List<Object[]> selectors(String selectFields) {
		List<Object[]> sels = new ArrayList<>();
		for (String s : selectFields.split(",")) {
			s = s.trim();
			if (s.isEmpty()) {
				continue;
			}
			String expr = s;
			String name = s;
			String[] as = s.split("(?i)\\s+as\\s+");
			if (as.length == 2) {
				expr = as[0].trim();
				name = as[1].trim();
			}
			if (expr.startsWith("'")) {
				sels.add(new Object[] { name, null, expr.substring(1, expr.length() - 1) });
			} else if (expr.matches("-?\\d+")) {
				sels.add(new Object[] { name, null, Long.valueOf(expr) });
			} else {
				sels.add(new Object[] { name, expr, null });
			}
		}
		return sels;
	}

	private static List<Object[]> rows(String entity, QFilter[] filters, String orderBy, int limit,
			List<Object[]> sels) {
		MainEntityType t = require(entity);
		String entry = null;
		for (Object[] sel : sels) {
			if (sel[1] != null && entry == null) {
				String first = ((String) sel[1]).split("\\.")[0];
				if (t.getProperty(first) instanceof EntryProp) {
					entry = first;
				}
			}
		}
		List<Object[]> out = new ArrayList<>();
		for (Object[] c : contexts(t, filters, entry, orderBy)) {
			if (limit >= 0 && out.size() >= limit) {
				break;
			}
			Object[] r = new Object[sels.size()];
			for (int i = 0; i < r.length; i++) {
				Object[] sel = sels.get(i);
				if (sel[1] == null) {
					r[i] = sel[2];
				} else {
					List<Object> vs = values((DynamicObject) c[0], (String) sel[1], entry, (DynamicObject) c[1]);
					r[i] = vs.isEmpty() ? null : vs.get(0);
				}
			}
			out.add(r);
		}
		return out;
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
			String orderBy, int limit) {
		List<Object[]> sels = selectors(selectFields);
		DynamicObjectType flat = new DynamicObjectType(entity);
		for (Object[] sel : sels) {
			flat.addProperty(new DynamicProperty((String) sel[0], "any"));
		}
		DynamicObjectCollection result = new DynamicObjectCollection(flat, null);
		for (Object[] r : rows(entity, filters, orderBy, limit, sels)) {
			DynamicObject obj = new DynamicObject(flat);
			for (int i = 0; i < r.length; i++) {
				obj.set((String) sels.get(i)[0], r[i]);
			}
			result.add(obj);
		}
		return result;
	}

	public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<Object[]> sels = selectors(selectFields);
		String[] names = new String[sels.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) sels.get(i)[0];
		}
		return new DataSet(new RowMeta(names), rows(entity, filters, orderBy, -1, sels));
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
		List<Object> pks = new ArrayList<>();
		for (Object[] c : contexts(require(entity), filters, null, orderBy)) {
			if (limit >= 0 && pks.size() >= limit) {
				break;
			}
			pks.add(((DynamicObject) c[0]).getPkValue());
		}
		return pks;
	}

	// ---------------------------------------------------------------- writing

	public static long[] genLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = sequence.incrementAndGet();
		}
		return ids;
	}

	/** True for an empty id: null, "", or the number 0. */
	public static boolean noId(Object pk) {
		pk = plain(pk);
		return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
	}

	/** Gives an id to a new bill, then to its new entry rows. */
	public static void giveIds(DynamicObject bill) {
		if (noId(bill.getPkValue())) {
			bill.set("id", genLongIds(1)[0]);
		}
		for (DynamicProperty p : bill.getDynamicObjectType().getProperties()) {
			if (p instanceof EntryProp) {
				for (DynamicObject row : bill.getDynamicObjectCollection(p.getName())) {
					if (noId(row.getPkValue())) {
						row.set("id", genLongIds(1)[0]);
					}
				}
			}
		}
	}

	public static synchronized Object[] save(DynamicObject[] objs) {
		init();
		try {
			for (DynamicObject obj : objs) {
				if (!(obj.getDataEntityType() instanceof MainEntityType)) {
					throw new IllegalArgumentException("only main entities can be saved: " + obj.getDataEntityType());
				}
				MainEntityType t = (MainEntityType) obj.getDataEntityType();
				giveIds(obj);
				Object pk = pkOf(t, obj.getPkValue());
				obj.set("id", pk);
				deleteRows(t, pk);
				insert(t, obj, null);
				for (DynamicProperty p : t.getProperties()) {
					if (p instanceof EntryProp) {
						int seq = 0;
						for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
							row.set("id", toLong(row.getPkValue()));
							row.set("seq", ++seq);
							insert(((EntryProp) p).getDynamicCollectionItemPropertyType(), row, pk);
						}
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return objs;
	}

	private static void insert(DynamicObjectType t, DynamicObject obj, Object parentPk) throws SQLException {
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (DynamicProperty p : t.getProperties()) {
			if (!(p instanceof EntryProp)) {
				cols.add(p.getColumn());
				vals.add(toDb(p, obj.getRaw(p.getName())));
			}
		}
		if (parentPk != null) {
			cols.add("FPARENTID");
			vals.add(parentPk);
		}
		execute("INSERT INTO " + t.getAlias() + " (" + String.join(",", cols) + ") VALUES ("
				+ String.join(",", Collections.nCopies(cols.size(), "?")) + ")", vals.toArray());
	}

	private static Object toDb(DynamicProperty p, Object v) {
		v = plain(v);
		if (v == null) {
			return null;
		}
		switch (sqlType(p)) {
		case "BIGINT":
			Long id = toLong(v);
			return p instanceof BasedataProp && Long.valueOf(0L).equals(id) ? null : id;
		case "INT":
			Long l = toLong(v);
			return l == null ? null : l.intValue();
		case "DECIMAL(38,10)":
			return toDecimal(v);
		case "TIMESTAMP":
			Date d = toDate(v);
			return d == null ? null : new Timestamp(d.getTime());
		case "BOOLEAN":
			return toBoolean(v);
		default:
			return v.toString();
		}
	}

	private static void deleteRows(MainEntityType t, Object pk) {
		execute("DELETE FROM " + t.getAlias() + " WHERE FID = ?", new Object[] { pk });
		for (DynamicProperty p : t.getProperties()) {
			if (p instanceof EntryProp) {
				execute("DELETE FROM " + ((EntryProp) p).getDynamicCollectionItemPropertyType().getAlias()
						+ " WHERE FPARENTID = ?", new Object[] { pk });
			}
		}
	}

	public static synchronized int deleteByIds(String entity, Object[] pks) {
		MainEntityType t = require(entity);
		for (Object pk : pks) {
			deleteRows(t, pkOf(t, pk));
		}
		return pks.length;
	}

	public static int delete(String entity, QFilter[] filters) {
		List<Object> pks = queryPrimaryKeys(entity, filters, null, -1);
		return deleteByIds(entity, pks.toArray());
	}

	public static synchronized int execute(String sql, Object[] params) {
		init();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			setParams(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object v = plain(params[i]);
			if (v instanceof Date && !(v instanceof Timestamp)) {
				v = new Timestamp(((Date) v).getTime());
			}
			ps.setObject(i + 1, v);
		}
	}

	/** Saves the rows of a JSON data file: entity key -> list of rows, entries as nested lists. */
	public static void importData(Reader json) {
		JsonObject root = JsonParser.parseReader(json).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : root.entrySet()) {
			MainEntityType t = require(e.getKey());
			List<DynamicObject> objs = new ArrayList<>();
			for (JsonElement row : e.getValue().getAsJsonArray()) {
				objs.add(fromJson(new DynamicObject(t), t, row.getAsJsonObject()));
			}
			save(objs.toArray(new DynamicObject[0]));
		}
	}

	private static DynamicObject fromJson(DynamicObject obj, DynamicObjectType t, JsonObject row) {
		for (Map.Entry<String, JsonElement> f : row.entrySet()) {
			DynamicProperty p = t.getProperty(f.getKey());
			JsonElement v = f.getValue();
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
				for (JsonElement r : v.getAsJsonArray()) {
					fromJson(rows.addNew(), ((EntryProp) p).getDynamicCollectionItemPropertyType(), r.getAsJsonObject());
				}
			} else if (p == null) {
				throw new IllegalArgumentException("no field " + f.getKey() + " on " + t.getName());
			} else if (v.isJsonPrimitive()) {
				JsonPrimitive jp = v.getAsJsonPrimitive();
				obj.set(f.getKey(), jp.isNumber() ? jp.getAsBigDecimal() : jp.isBoolean() ? jp.getAsBoolean() : jp.getAsString());
			}
		}
		return obj;
	}

	// ---------------------------------------------------------------- conversions

	public static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		return v;
	}

	public static Long toLong(Object v) {
		v = plain(v);
		if (v == null || "".equals(v)) {
			return null;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		String s = v.toString().trim();
		return s.matches("-?\\d+") ? Long.valueOf(s) : new BigDecimal(s).longValue();
	}

	public static BigDecimal toDecimal(Object v) {
		v = plain(v);
		if (v == null || "".equals(v)) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		return new BigDecimal(v.toString().trim());
	}

	public static Date toDate(Object v) {
		v = plain(v);
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + s);
		}
	}

	public static Boolean toBoolean(Object v) {
		v = plain(v);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	/** Compares two values as numbers, dates, booleans or texts (nulls first). */
	public static int compare(Object a, Object b) {
		a = plain(a);
		b = plain(b);
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		try {
			if (a instanceof Date || b instanceof Date) {
				return Long.compare(toDate(a).getTime(), toDate(b).getTime());
			}
			if (a instanceof Boolean || b instanceof Boolean) {
				return Boolean.compare(toBoolean(a), toBoolean(b));
			}
			if (a instanceof Number || b instanceof Number) {
				return toDecimal(a).compareTo(toDecimal(b));
			}
		} catch (RuntimeException e) {
			// not comparable that way: compared as texts below
		}
		return a.toString().compareTo(b.toString());
	}
}
