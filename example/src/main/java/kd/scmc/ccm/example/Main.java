/*
 * A command-line driver. main imports a JSON data file through importData, then splits the
 * remaining arguments into commands and their arguments by arity, and prints the result of run for
 * each one. run maps every command to one call on the credit service, the facade or a helper,
 * using bills, ids, list and values to turn comma lists into bills, ids and dimension values.
 * print walks collections, maps, data sets, rows and plain objects recursively, with printRow and
 * text formatting rows and single values.
 */
package kd.scmc.ccm.example;

import java.io.StringReader;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Engine;
import kd.scmc.ccm.business.analysesum.AnalyseSumOverdueBillQueryHelper;
import kd.scmc.ccm.business.analysesum.OverdueQueryHelper;
import kd.scmc.ccm.business.core.CreditContext;
import kd.scmc.ccm.business.core.DimensionValue;
import kd.scmc.ccm.business.journal.PrivilegeJournalBuilder;
import kd.scmc.ccm.business.overdue.RuleBasedOverdueCalculator;
import kd.scmc.ccm.business.scheme.CreditScheme;
import kd.scmc.ccm.business.scheme.SchemeValidator;
import kd.scmc.ccm.business.service.CreditService;
import kd.scmc.ccm.business.service.CreditServiceFacade;

/**
 * The start: plays the host's part. Loads every schema on the classpath, inserts the rows of a
 * JSON data file, then runs the commands that follow, in order, in one process.
 */
public class Main {

	/**
	 * Matches a quoted value such as "@-45" and captures the signed day count; the quotes are part
	 * of the match and are written back by importData.
	 */
	private static final Pattern RELATIVE_DATE = Pattern.compile("\"@([+-]?\\d+)\"");

	private static final String USAGE = String.join("\n",
			"usage: Main <data.json> [command args...] ...   (ids and dimension values are comma lists)",
			"  rows <entity>                                   print stored rows",
			"  set <entity> <id> <field|entry.field> <value>   change a stored value (entry: every row)",
			"  check|update|reduce|increase|updatelock <entity> <op> <ids>",
			"  rebuild <entity> <op> <ids>                     CreditService.rebuildJournal(bills, op)",
			"  rebuild-scheme <schemeId> <entity> <op> <ids>   rebuildJournal(scheme, bills, op)",
			"  rebuild-by <schemeId> <entity> <op> <ids>       rebuildJournals(bills, op, {schemeId})",
			"  balance <entity> <id> | balance-scheme <schemeId> <dimvals>",
			"  amount-sum|day-sum|overdue-amt <dimensionNumber> <dimvals>",
			"  overdue <schemeId> <dimvals>                    RuleBasedOverdueCalculator.calculate",
			"  overdue-bills <schemeId> <dimvals>              both overdue bill queries",
			"  validate-scheme <schemeId>                      SchemeValidator validate and checkSetting",
			"  privilege <schemeId> <entity> <op> <ids>        PrivilegeJournalBuilder.buildJournals",
			"  journals <schemeId> <entity> <ids> [op]         facade.loadJournals",
			"  journals-archive <schemeId> <archiveIds> <action>",
			"  delete-journals <schemeId> [dimvals]            facade.deleteJournal",
			"  archives <schemeId> [dimvals]                   facade.loadArchives",
			"  recalc-preview|recalc <schemeId> <mode> [dimvals]",
			"  recalc-detail <schemeId> <dimval>",
			"  recalc-new <schemeId> <mode> <yyyy-MM-dd> [dimvals]",
			"  recalc-confirm <recordId> <schemeId> <mode> [dimvals]",
			"  op <entity> <operation> <ids>                   run a bill operation with its plug-ins",
			"  task <className>                                run a scheduled task");

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println(USAGE);
			return;
		}
		// The data is imported before any command runs, so every command sees the stored rows.
		importData(Files.readString(Path.of(args[0])));
		// The list is copied into an ArrayList because a subList of Arrays.asList cannot have
		// items removed.
		List<String> rest = new ArrayList<>(Arrays.asList(args).subList(1, args.length));
		if (rest.isEmpty()) {
			System.out.println(USAGE);
		}
		while (!rest.isEmpty()) {
			String command = rest.remove(0);
			int n = arity(command);
			List<String> a = new ArrayList<>();
			// Up to n arguments are taken, stopping at the next word that is a command name, so
			// optional trailing arguments can be left out: "journals 1 e 5 rows x" gives journals
			// three arguments. An argument spelled like a command name is read as a command. An
			// unknown word has arity -1 and takes no arguments.
			while (a.size() < n && !rest.isEmpty() && arity(rest.get(0)) < 0) {
				a.add(rest.remove(0));
			}
			System.out.println("> " + command + " " + String.join(" ", a));
			try {
				// An exception from one command is printed, and the loop goes on with the next
				// command.
				print(run(command, a), "  ");
			} catch (Exception ex) {
				System.out.println("  error: " + ex.getMessage());
			}
		}
	}

	/**
	 * Returns the most arguments each command takes. -1 marks a word that is not a command, and
	 * the argument loop in main relies on that.
	 */
	private static int arity(String command) {
		switch (command) {
		case "rows": case "task": case "validate-scheme":
			return 1;
		case "archives": case "delete-journals": case "balance": case "balance-scheme": case "overdue":
		case "overdue-bills": case "recalc-detail": case "amount-sum": case "day-sum": case "overdue-amt":
			return 2;
		case "check": case "update": case "reduce": case "increase": case "updatelock": case "rebuild":
		case "recalc-preview": case "recalc": case "journals-archive": case "op":
			return 3;
		case "set": case "rebuild-scheme": case "rebuild-by": case "privilege": case "journals": case "recalc-new":
		case "recalc-confirm":
			return 4;
		default:
			return -1;
		}
	}

	static Object run(String command, List<String> a) throws Exception {
		// Each command gets its own service and facade instances.
		CreditService service = new CreditService();
		CreditServiceFacade facade = new CreditServiceFacade();
		switch (command) {
		case "rows":
			return BusinessDataServiceHelper.load(a.get(0), "", new QFilter[0]);
		case "set":
			return set(a.get(0), a.get(1), a.get(2), a.get(3));
		case "check":
			// Bill commands take entity, operation and ids, so the ids come from a.get(2) and the
			// operation from a.get(1).
			return service.check(bills(a.get(0), a.get(2)), a.get(1));
		case "update":
			return service.update(bills(a.get(0), a.get(2)), a.get(1));
		case "reduce":
			return service.reduceBalance(bills(a.get(0), a.get(2)), a.get(1));
		case "increase":
			return service.increaseBalance(bills(a.get(0), a.get(2)), a.get(1));
		case "updatelock":
			return service.updateAndReturnLock(bills(a.get(0), a.get(2)), a.get(1));
		case "rebuild":
			return service.rebuildJournal(bills(a.get(0), a.get(2)), a.get(1));
		case "rebuild-scheme":
			service.rebuildJournal(facade.getScheme(Long.parseLong(a.get(0))), bills(a.get(1), a.get(3)), a.get(2));
			return "done";
		case "rebuild-by": {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("schemeId", Long.parseLong(a.get(0)));
			return service.rebuildJournals(bills(a.get(1), a.get(3)), a.get(2), parameters);
		}
		case "balance":
			// Only the first bill of the id list is queried.
			return service.queryBalance(bills(a.get(0), a.get(1))[0]);
		case "balance-scheme":
			return service.queryBalancebyScheme(Long.parseLong(a.get(0)), new LinkedHashSet<>(list(a.get(1))));
		case "amount-sum":
			return service.queryAmountSum(a.get(0), list(a.get(1)));
		case "day-sum":
			return service.queryDaySum(a.get(0), list(a.get(1)));
		case "overdue-amt":
			return service.queryOverdueAmt(a.get(0), list(a.get(1)));
		case "overdue": {
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(0)));
			CreditContext context = new CreditContext();
			// Before calculate runs, a CreditContext is set on the thread with the entity key of
			// the scheme's first bill strategy.
			context.setEntityKey(scheme.getBillStrategies().get(0).getEntityKey());
			CreditContext.set(context);
			return new RuleBasedOverdueCalculator().calculate(scheme, new HashSet<>(values(scheme, a.get(1))));
		}
		case "overdue-bills": {
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(0)));
			List<DimensionValue> values = values(scheme, a.get(1));
			List<Object> out = new ArrayList<>();
			out.add("OverdueQueryHelper:");
			out.add(new OverdueQueryHelper().queryOverdueBills(scheme, scheme.getDimension(), values,
					scheme.getBillStrategies().get(0), new ArrayList<>()));
			out.add("AnalyseSumOverdueBillQueryHelper:");
			out.add(new AnalyseSumOverdueBillQueryHelper().queryOverdueDayBills(scheme, scheme.getDimension(), values,
					scheme.getBillStrategies().get(0), new ArrayList<>()));
			return out;
		}
		case "validate-scheme": {
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(0)));
			return Arrays.asList("validate:", new SchemeValidator().validate(scheme), "checkSetting:",
					new SchemeValidator().checkSetting(scheme));
		}
		case "privilege": {
			// The privilege journals are built under a thread context that names the entity, the
			// operation and the UPDATE action.
			CreditContext context = new CreditContext();
			context.setEntityKey(a.get(1));
			context.setOperateKey(a.get(2));
			context.setCreditAction("UPDATE");
			CreditContext.set(context);
			return new PrivilegeJournalBuilder(facade.getScheme(Long.parseLong(a.get(0))))
					.buildJournals(Arrays.asList(bills(a.get(1), a.get(3))));
		}
		case "journals": {
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(0)));
			Set<Long> ids = new HashSet<>(ids(a.get(2)));
			// With three arguments the journals are loaded by entity and ids; a fourth argument is
			// passed on as the operation.
			return a.size() < 4 ? facade.loadJournals(scheme, a.get(1), ids)
					: facade.loadJournals(scheme, a.get(1), a.get(3), ids);
		}
		case "journals-archive":
			return facade.loadJournals(facade.getScheme(Long.parseLong(a.get(0))), new HashSet<>(ids(a.get(1))),
					a.get(2));
		case "delete-journals": {
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(0)));
			// Without dimension values, the overload that takes only the scheme is called.
			if (a.size() < 2) {
				facade.deleteJournal(scheme);
			} else {
				facade.deleteJournal(scheme, values(scheme, a.get(1)));
			}
			return "deleted";
		}
		case "archives": {
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(0)));
			return a.size() < 2 ? facade.loadArchives(scheme).values()
					: facade.loadArchives(scheme, values(scheme, a.get(1))).values();
		}
		case "recalc-preview":
		case "recalc": {
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(0)));
			// A missing third argument passes null as the range.
			List<DimensionValue> range = a.size() < 3 ? null : values(scheme, a.get(2));
			return "recalc".equals(command) ? facade.recalculate(scheme, a.get(1), range)
					: facade.recalculatePreview(scheme, a.get(1), range);
		}
		case "recalc-detail": {
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(0)));
			// Only the first parsed dimension value is used.
			return facade.recalculateDetailPreview(scheme, values(scheme, a.get(1)).get(0));
		}
		case "recalc-new": {
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(0)));
			// The date is parsed as midnight in the default zone.
			Date begin = new SimpleDateFormat("yyyy-MM-dd").parse(a.get(2));
			return facade.recalculateNew(scheme, a.get(1), a.size() < 4 ? null : values(scheme, a.get(3)), begin);
		}
		case "recalc-confirm": {
			// The record id comes first here and the scheme id second.
			CreditScheme scheme = facade.getScheme(Long.parseLong(a.get(1)));
			return facade.recalculateConfirm(Long.parseLong(a.get(0)), scheme, a.get(2),
					a.size() < 4 ? null : values(scheme, a.get(3)));
		}
		case "op":
			// executeOperate takes the operation before the entity, the reverse of the command's
			// argument order.
			return OperationServiceHelper.executeOperate(a.get(1), a.get(0), ids(a.get(2)).toArray(new Long[0]),
					OperateOption.create());
		case "task": {
			// The class needs a no-argument constructor and must extend AbstractTask. It runs with
			// the current RequestContext and an empty parameter map.
			AbstractTask task = (AbstractTask) Class.forName(a.get(0)).getDeclaredConstructor().newInstance();
			task.execute(RequestContext.get(), new HashMap<>());
			return "task done";
		}
		default:
			// Words that are not commands reach here from main and print the usage text.
			return "unknown command " + command + "\n" + USAGE;
		}
	}

	/**
	 * Loads the bill through the cache and sets the value as text. For "entry.field" it sets every
	 * row of that entry, otherwise the header field. The whole bill is then saved.
	 */
	private static String set(String entity, String id, String field, String value) {
		DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id), entity);
		int dot = field.indexOf('.');
		if (dot > 0) {
			for (DynamicObject row : bill.getDynamicObjectCollection(field.substring(0, dot))) {
				row.set(field.substring(dot + 1), value);
			}
		} else {
			bill.set(field, value);
		}
		SaveServiceHelper.save(new DynamicObject[] { bill });
		return entity + " " + id + " " + field + " = " + value;
	}

	/** Stores the rows of a data file; a value "@-45" (or "@+3", "@0") is the date that many days from today. */
	static void importData(String json) {
		// Each match becomes today plus the offset, formatted yyyy-MM-dd and kept in quotes: "@0"
		// gives today and "@+3" the date three days ahead. Integer.parseInt accepts the leading
		// plus sign.
		String data = RELATIVE_DATE.matcher(json).replaceAll(m -> {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DATE, Integer.parseInt(m.group(1)));
			return "\"" + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + "\"";
		});
		Engine.importData(new StringReader(data));
	}

	static DynamicObject[] bills(String entity, String ids) {
		// Bills are loaded one at a time in id order, so a repeated id is loaded twice.
		List<Long> pks = ids(ids);
		DynamicObject[] bills = new DynamicObject[pks.size()];
		for (int i = 0; i < bills.length; i++) {
			bills[i] = BusinessDataServiceHelper.loadSingleFromCache(pks.get(i), entity);
		}
		return bills;
	}

	private static List<Long> ids(String text) {
		List<Long> ids = new ArrayList<>();
		for (String part : list(text)) {
			ids.add(Long.parseLong(part));
		}
		return ids;
	}

	private static List<String> list(String text) {
		// An empty text gives an empty list rather than one empty part. Parts are not trimmed, so
		// "1, 2" makes Long.parseLong throw.
		return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(",")));
	}

	static List<DimensionValue> values(CreditScheme scheme, String texts) {
		List<DimensionValue> values = new ArrayList<>();
		for (String text : list(texts)) {
			// Every text becomes one DimensionValue of the scheme's dimension.
			DimensionValue value = new DimensionValue(scheme.getDimension());
			value.setValue(text);
			values.add(value);
		}
		return values;
	}

	/** Prints results readably: collections item by item, stored rows and beans field by field. */
	static void print(Object value, String indent) throws IllegalAccessException {
		// The order of the checks matters: collections, arrays and maps are tested before rows and
		// simple values, then the toString test, with reflection last.
		if (value instanceof Collection) {
			System.out.println(indent + "(" + ((Collection<?>) value).size() + ")");
			for (Object item : (Collection<?>) value) {
				print(item, indent + "  ");
			}
		} else if (value instanceof Object[]) {
			// Arrays are printed as lists, including the size line.
			print(Arrays.asList((Object[]) value), indent);
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				System.out.println(indent + text(entry.getKey()) + ":");
				print(entry.getValue(), indent + "  ");
			}
		} else if (value instanceof DataSet) {
			for (Row row : ((DataSet) value).copy()) {
				StringBuilder line = new StringBuilder(indent);
				for (String field : ((DataSet) value).getRowMeta().getFieldNames()) {
					line.append(field).append('=').append(text(row.get(field))).append(' ');
				}
				System.out.println(line);
			}
		} else if (value instanceof DynamicObject) {
			printRow((DynamicObject) value, indent);
		} else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof DimensionValue || value instanceof Enum) {
			System.out.println(indent + text(value));
		} else if (declaresToString(value.getClass())) {
			System.out.println(indent + value);
		} else {
			StringBuilder line = new StringBuilder(indent);
			// Walks the class chain up to Object and lists the non-static fields of simple types
			// that are not null. Nested objects are skipped, so each object prints on one line.
			for (Class<?> type = value.getClass(); type != Object.class; type = type.getSuperclass()) {
				for (java.lang.reflect.Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || !simple(field.getType())) {
						continue;
					}
					field.setAccessible(true);
					Object fieldValue = field.get(value);
					if (fieldValue != null) {
						line.append(field.getName()).append('=').append(text(fieldValue)).append(' ');
					}
				}
			}
			System.out.println(line);
		}
	}

	private static boolean declaresToString(Class<?> type) {
		try {
			return type.getMethod("toString").getDeclaringClass() != Object.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static boolean simple(Class<?> type) {
		return type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class
				|| type == Boolean.class || type == Date.class || type == DimensionValue.class;
	}

	private static void printRow(DynamicObject row, String indent) throws IllegalAccessException {
		StringBuilder line = new StringBuilder(indent);
		List<EntryProp> entries = new ArrayList<>();
		// Entry properties are set aside and printed after the header line as indented nested
		// rows.
		for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
			if (property instanceof EntryProp) {
				entries.add((EntryProp) property);
				continue;
			}
			Object fieldValue = row.get(property.getName());
			if (fieldValue instanceof DynamicObject) {
				// A referenced object is shown only by its primary key.
				fieldValue = ((DynamicObject) fieldValue).getPkValue();
			}
			// Null and empty text values are left out of the line.
			if (fieldValue != null && !"".equals(fieldValue)) {
				line.append(property.getName()).append('=').append(text(fieldValue)).append(' ');
			}
		}
		System.out.println(line);
		for (EntryProp entry : entries) {
			DynamicObjectCollection rows = row.getDynamicObjectCollection(entry.getName());
			if (!rows.isEmpty()) {
				System.out.println(indent + "  " + entry.getName() + ":");
				print(rows, indent + "  ");
			}
		}
	}

	private static String text(Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof BigDecimal) {
			// stripTrailingZeros then toPlainString prints 1200.00 as 1200, without the 1.2E+3
			// form that toString would give.
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		if (value instanceof DimensionValue) {
			return ((DimensionValue) value).getValue();
		}
		return String.valueOf(value);
	}
}
