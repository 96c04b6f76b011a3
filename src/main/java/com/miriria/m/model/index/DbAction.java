/*
 * Describes a configurable database action: a trigger point, an optional search field, flags, and
 * a mapping from result columns to the fields they fill. The column-to-field-name pairs that are
 * persisted live in fieldAutoFill. The resolved Field objects live in fieldsAutoFill, which is
 * filled through addAutoFillField by code that looks fields up by name, such as
 * DocumentClass.afterDeserialization. createRequest turns field values into a Request that carries
 * this action's uuid and each value encoded as a string. A Response of column definitions and
 * string rows is read through getResponseAsTable, which decodes each row the first time it is
 * accessed.
 */
package com.miriria.m.model.index;

import com.miriria.m.model.AbstractUuidEntity;
import com.miriria.m.util.DataTypeUtil;
import com.miriria.m.util.ILog;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbAction extends AbstractUuidEntity implements Serializable {
	static String TAG = "DbAction";
	private static final long serialVersionUID = 8816471838312793025L;
	public enum TriggerAction { FIELD_PRE, FIELD_POST, NODE_PRE, NODE_POST };

	
	@JsonProperty private boolean validateField;
	
	@JsonProperty private boolean active = true;
	@JsonProperty private boolean customSQL = false;
	@JsonProperty private boolean execOnValueChangeOnly = true;
	@JsonProperty private String name;
	@JsonProperty private TriggerAction triggerAction = TriggerAction.FIELD_POST;
	@JsonProperty private String searchFieldName;
	/**
	 * Set through setSearchField; DocumentClass.afterDeserialization resolves it from
	 * searchFieldName.
	 */
	private Field searchField;

	public static class ColumnFieldMap implements Serializable, Cloneable {
		@JsonProperty public String column;
		@JsonProperty public String fieldName;
		
		@Override
		public ColumnFieldMap clone() {
			try {
				return (ColumnFieldMap) super.clone();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	@JsonProperty List<ColumnFieldMap> fieldAutoFill = new ArrayList<DbAction.ColumnFieldMap>();
	/**
	 * Keys are resolved Field objects and values are column names; unlike fieldAutoFill it is
	 * filled only through addAutoFillField.
	 */
	private Map<Field, String> fieldsAutoFill = new HashMap<>();

	@Override
	public DbAction clone() {
		// super.clone copies references only, so the map, the search field and the mapping list
		// are each replaced below to keep the clone independent of this action.
		DbAction ret = (DbAction) super.clone();
		ret.fieldsAutoFill = new HashMap<>();
		ret.searchField = searchField != null ? searchField.clone() : null;
		for (Field f : fieldsAutoFill.keySet())
			ret.fieldsAutoFill.put(f.clone(), fieldsAutoFill.get(f));
		ret.fieldAutoFill = new ArrayList<>();
		for (ColumnFieldMap mp : fieldAutoFill)
			ret.fieldAutoFill.add(mp.clone());
		return ret;
	}

	/**
	 * Scans every map entry and compares column names ignoring case, so "ID" matches a stored
	 * "id". Several fields mapped to the same column are all returned, and no match gives an empty
	 * list.
	 */
	public List<Field> fieldsFromColumn(String col) {
		List<Field> fields = new ArrayList<>();
		for (Map.Entry<Field, String> e : fieldsAutoFill.entrySet())
			if (e.getValue().equalsIgnoreCase(col))
				fields.add(e.getKey());
		return fields;
	}

	/**
	 * Reads the persisted list rather than the resolved map, compares field names
	 * case-sensitively, and returns the first matching column or null.
	 */
	public String columnFromField(Field field) {
		for (ColumnFieldMap cf : fieldAutoFill) {
			if (field.getName().equals(cf.fieldName))
				return cf.column;
		}
		return null;
	}

	/**
	 * A field already present is remapped to the new column instead of being added twice.
	 */
	void addAutoFillField(String column, Field field) {
		fieldsAutoFill.put(field, column);
	}

	public void clearAutoFillFields() {
		fieldsAutoFill.clear();
	}

	/**
	 * Compares only trigger point, name (two nulls count as equal) and the execOnValueChangeOnly,
	 * customSQL and active flags; uuid, validateField, search field and autofill mappings are
	 * ignored.
	 */
	public boolean equalsWithDbAction(DbAction other) {
		if (other == null)
			return false;
		
		if (getTriggerAction() != other.getTriggerAction())
			return false;
		if (getName() == null ? other.getName() != null : !getName().equals(other.getName()))
			return false;
		if (isExecOnValueChangeOnly() != other.isExecOnValueChangeOnly())
			return false;
		if (isCustomSQL() != other.isCustomSQL())
			return false;
		if (isActive() != other.isActive())
			return false;
		
		return true;
	}

	public static class FieldValue implements Serializable {
		@JsonProperty public String fieldName;
		@JsonProperty public String value;
	}
	
	/**
	 * Non-static, so every Request is bound to the DbAction that created it, and getDbAction
	 * returns that enclosing action.
	 */
	public class Request implements Serializable {
		/**
		 * Read once when the Request is constructed, so a later change to the action's uuid does
		 * not reach an existing Request.
		 */
		@JsonProperty public String dbActionUuid = getUuid();
		@JsonProperty(value="fieldValue") public List<FieldValue> fieldValues = new ArrayList<>();
	
		public DbAction getDbAction() {
			return DbAction.this;
		}
	}
	
	public boolean isValidateField() {
		return validateField;
	}

	public void setValidateField(boolean validateField) {
		this.validateField = validateField;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isCustomSQL() {
		return customSQL;
	}
	
	public void setCustomSQL(boolean customSQL) {
		this.customSQL = customSQL;
	}

	public boolean isExecOnValueChangeOnly() {
		return execOnValueChangeOnly;
	}

	public void setExecOnValueChangeOnly(boolean execOnValueChangeOnly) {
		this.execOnValueChangeOnly = execOnValueChangeOnly;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSearchFieldName() {
		return searchFieldName;
	}

	public void setSearchFieldName(String searchFieldName) {
		this.searchFieldName = searchFieldName;
	}
	
	public TriggerAction getTriggerAction() {
		return triggerAction;
	}

	public void setTriggerAction(TriggerAction triggerAction) {
		this.triggerAction = triggerAction;
	}

	public Field getSearchField() {
		return searchField;
	}

	public void setSearchField(Field searchField) {
		this.searchField = searchField;
	}

	/**
	 * Each map entry becomes one FieldValue, in the map's iteration order, with its value encoded
	 * as a string according to the key field's data type.
	 */
	public Request createRequest(Map<Field, Object> fieldValues) {
		Request r = new Request();
		
		for (Map.Entry<Field, Object> e : fieldValues.entrySet()) {
			FieldValue fv = new FieldValue();
			fv.fieldName = e.getKey().getName();
			fv.value = DataTypeUtil.encodeFieldDataType(e.getValue(), e.getKey().getType().getDataType());
			r.fieldValues.add(fv);
		}
		
		return r;
	}

	public DbAction() {
	}
	
	/// Response
	
	public static class Response implements Serializable {
		@JsonProperty("column") private List<ColumnDef> colDefs;
		@JsonProperty("row") private List<Row> rows;
		
		public List<Row> getRows() {
			return rows;
		}
		
		public List<ColumnDef> getColumnDefs() {
			return colDefs;
		}
		
		static class Row {
			@JsonProperty("value") private List<String> values;
			/**
			 * Cache of decoded values, null until parseResponseRowIfNeeded fills it; an entry
			 * holds the raw string when decoding that value failed.
			 */
			private List parsedValues = null;

			public Row() {
			}
			
			public List<String> getValues() {
				return values;
			}
			
		}
		
		static class ColumnDef {
			@JsonProperty private String name;
			@JsonProperty private FieldType.FieldDataType dataType;

			public ColumnDef() {
			}
			
			public String getName() {
				return name;
			}
			
			public FieldType.FieldDataType getDataType() {
				return dataType;
			}
		}
	}
	
	public interface ITable {
		int getRowCount();
		int getColumnCount();
		String getColumnName(int column);
		Object getValueAt(int row, int column);
		Object getValueAt(int row, String column);
	}

	/**
	 * Zero rows and zero columns; getValueAt and getColumnName return "" for any index instead of
	 * throwing.
	 */
	public static ITable EMPTY_TABLE = new ITable() {
	
		@Override
		public Object getValueAt(int row, int column) {
			return "";
		}
		
		@Override
		public Object getValueAt(int row, String column) {
			return "";
		}
		
		@Override
		public int getRowCount() {
			return 0;
		}
		
		@Override
		public String getColumnName(int column) {
			return "";
		}
		
		@Override
		public int getColumnCount() {
			return 0;
		}
	};
	
	/**
	 * resp must be non-null. A response with null or no rows yields EMPTY_TABLE, whose column
	 * count is 0 even when column definitions were sent.
	 */
	public static ITable getResponseAsTable(final Response resp) {
		if (resp.rows == null || resp.rows.size() == 0)
			return EMPTY_TABLE;
		
		return new ITable() {
	
			// Built once per table; if two columns share a name, the later index wins.
			Map<String, Integer> colIdxMap = new HashMap<>();
			{
				for (int i = 0; i < resp.colDefs.size(); i++)
					colIdxMap.put(resp.colDefs.get(i).name, i);
			}
			
			@Override
			public int getRowCount() {
				return resp.rows.size();
			}
			
			@Override
			public int getColumnCount() {
				return resp.colDefs.size();
			}
			
			@Override
			public String getColumnName(int column) {
				return resp.colDefs.get(column).name;
			}
			
			@Override
			public Object getValueAt(int row, int column) {
				Response.Row r = resp.rows.get(row);
				// Decoding happens on first access to any cell of the row, and later reads use the
				// cached list.
				parseResponseRowIfNeeded(r, resp.colDefs);
				return r.parsedValues.get(column);
			}

			@Override
			public Object getValueAt(int row, String column) {
				// The name must be present in colDefs; an unknown name maps to null, which throws
				// NullPointerException when unboxed to int.
				return getValueAt(row, colIdxMap.get(column));
			}
		};
	}
	

	/**
	 * Values are matched to column definitions by position, so colDefs must be at least as long as
	 * the row. For example, values ["5","x"] are decoded with the data types of columns 0 and 1.
	 */
	static void parseResponseRowIfNeeded(Response.Row r, List<Response.ColumnDef> colDefs) {
		if (r.parsedValues != null)
			return;
		
		r.parsedValues = new ArrayList<>();
		for (int i = 0; i < r.values.size(); i++)
			r.parsedValues.add(parseColumnValue(r.values.get(i), colDefs.get(i).dataType));
	}

	/**
	 * Any exception from decoding is logged and the raw string is returned, so a table cell may
	 * hold either a decoded object or the original text.
	 */
	private static Object parseColumnValue(String value, FieldType.FieldDataType dataType) {
		try {
			return DataTypeUtil.decodeFieldDataType(value, dataType);
		} catch (Exception e) {
			ILog.e(TAG, "error parsing date from dbaction query. returning string");
			return value;
		}
	}

}
