/*
 * Describes one index field: its type, default value, flags, labels, validations and, for
 * list-typed fields, which columns of the type's list rows act as value, description and filter.
 * Before serialization the type's name and uuid are copied into plain fields. afterDeserialization
 * then resolves the type and the filter field from a uuid map, turns column names into column
 * indexes and merges regex validations into the validation set. isValid checks emptiness against
 * the required flag, then the type, then each validation. getValues builds FieldListItem objects
 * from the type's rows through those indexes, then filters, de-duplicates and optionally sorts
 * them.
 */
package com.miriria.m.model.index;

import com.miriria.m.model.AbstractUuidEntity;
import com.miriria.m.model.ISerializableAware;
import com.miriria.m.model.ITranslator;
import com.miriria.m.model.UuidEntity;
import com.miriria.m.util.Serializer;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Field extends AbstractUuidEntity implements ISerializableAware, Serializable {
	
	private static final long serialVersionUID = -6515321490016947056L;
	
	/**
	 * Order that getValues applies to list items; NO_SORTING keeps the order the type returns.
	 */
	public enum SortingType {
		NO_SORTING,
		ASCENDING,
		DESCENDING;


		/**
		 * Static, so one translator serves every constant; while it is null, toString falls back
		 * to the constant's name.
		 */
		public static ITranslator translator = null;

		@Override
		public String toString() {
			if (translator != null) {
				return translator.enumToString(this);
			} else {
				return super.toString();
			}
		}
	}
	
	/**
	 * Filled by beforeSerialization from the current type; fieldTypeUuid is the key
	 * afterDeserialization uses to find the type again.
	 */
	@JsonProperty
	public String fieldTypeName;
	@JsonProperty
	public String fieldTypeUuid;
	/**
	 * Stays null after deserialization when the uuid map has no entry for fieldTypeUuid, and
	 * isList then reports false.
	 */
	@JsonProperty
	protected FieldType type;
	
	@JsonProperty
	protected String defaultValue = "";
	@JsonProperty
	protected boolean required = false;
	@JsonProperty
	protected boolean hidden = false;
	@JsonProperty
	protected boolean sticky = false;
	@JsonProperty
	protected boolean readOnly = false;
	
	@JsonProperty
	protected String name = "";
	@JsonProperty
	protected String displayLabel = "";
	@JsonProperty
	protected String displayTip = "";
	protected boolean showInDocTitle = false;
	protected int pageNum = 1;
	@JsonProperty
	protected List<RegexValidation> regexValidation;
	protected Set<FieldValidation> validations = new HashSet<>();
	
	/**
	 * clone and backup copy the map but share its values; equalsWithField compares it with map
	 * equality.
	 */
	protected HashMap<String, Object> xtraProps = new HashMap<>();
	
	/**
	 * Column names resolved against the type's list column names into valueColIdx and descrColIdx
	 * during afterDeserialization.
	 */
	@JsonProperty
	protected String valueColumn;
	@JsonProperty
	protected String descriptionColumn;
	/**
	 * Resolved from filterFieldRef.uuid; while it is non-null, isDynamicList reports true for a
	 * list field.
	 */
	protected Field filterField;
	@JsonProperty
	public Serializer.FilterFieldRef filterFieldRef;
	/**
	 * -1 means the index was never resolved or the column name was not found, because List.indexOf
	 * returns -1 for an absent name.
	 */
	protected int valueColIdx = -1;
	protected int descrColIdx = -1;
	protected int filterColIdx = -1;
	protected SortingType listSortType = SortingType.NO_SORTING;

	
	/**
	 * Requires a type; the uuid written here is what afterDeserialization later looks up.
	 */
	public void beforeSerialization() {
		this.fieldTypeName = this.getType().getName();
		this.fieldTypeUuid = this.getType().getUuid();
	}
	
	/**
	 * With a null map nothing is resolved and the current type is kept. Example: list columns
	 * [code, label, region] with valueColumn "label" and descriptionColumn "region" give
	 * valueColIdx 1 and descrColIdx 2; an unknown column name gives -1.
	 */
	public void afterDeserialization(Map<String, UuidEntity> entitiesByUuid) {
		if (entitiesByUuid == null) {
			return;
		}
		this.type = (FieldType) entitiesByUuid.get(this.fieldTypeUuid);
		// Without a type or list columns the column indexes stay at their current values.
		if (this.type != null && this.type.getListItemsColumnNames() != null) {
			List<String> colNames = this.type.getListItemsColumnNames();
			this.valueColIdx = colNames.indexOf(this.valueColumn);
			this.descrColIdx = colNames.indexOf(this.descriptionColumn);
			if (this.filterFieldRef != null) {
				this.filterField = (Field) entitiesByUuid.get(this.filterFieldRef.uuid);
				this.filterColIdx = colNames.indexOf(this.filterFieldRef.column);
			}
		}
		// Without serialized regex rules the validation set is left as it is.
		if (this.regexValidation == null) {
			return;
		}
		this.validations.addAll(this.regexValidation);
	}
	
	/**
	 * Each validation is cloned, so the copy's rules can change without touching the original;
	 * filterField is left as copied, and IndexClass.clone repoints it to the cloned field
	 * afterwards.
	 */
	@Override
	public Field clone() {
		Field ret = (Field) super.clone();
		ret.xtraProps = new HashMap<>();
		for (String xtraName: this.xtraProps.keySet()) {
			ret.xtraProps.put(xtraName, this.xtraProps.get(xtraName));
		}
		ret.validations = new HashSet<>();
		for (FieldValidation validation: this.validations) {
			ret.validations.add(validation.clone());
		}
		return ret;
	}
	
	@Override
	public Field backup() {
		Field ret = (Field) super.backup();
		ret.xtraProps = new HashMap<>(this.xtraProps);
		ret.validations = new HashSet<>();
		for (FieldValidation validation: this.validations) {
			ret.validations.add(validation.backup());
		}
		return ret;
	}
	
	/*
	 * Validation
	 */
	public boolean isValid(String stringValue) {
		return this.isValid(stringValue, null);
	}
	/**
	 * An optional field accepts null or empty input without consulting the type. A required field
	 * passes even empty input on to type.isValid and then to every validation, and the first one
	 * that fails returns false. For non-empty input a type must be set.
	 */
	public boolean isValid(String stringValue, Locale locale) {
		if (!this.isRequired() && (stringValue == null || stringValue.isEmpty())) {
			return true;
		}
		if (!this.type.isValid(stringValue, locale)) {
			return false;
		}
		for (FieldValidation validation: this.validations) {
			if (!validation.validate(stringValue)) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		// A label of only whitespace counts as empty here and yields the name, whereas
		// getDisplayCaption does not trim.
		String dl = this.getDisplayLabel();
		if (dl != null) {
			dl = dl.trim();
		}
		return (dl == null || dl.equals("")) ? this.getName() : dl;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public boolean isSticky() {
		return sticky;
	}

	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayLabel() {
		return displayLabel;
	}
	
	/**
	 * Returns the display label if it is non-null and non-empty, otherwise the name
	 * @return display label or name
	 */
	public String getDisplayCaption() {
		if ((displayLabel != null) && (!displayLabel.isEmpty())) {
			return displayLabel;
		} else {
			return name;
		}
	}

	public void setDisplayLabel(String displayLabel) {
		this.displayLabel = displayLabel;
	}

	public String getDisplayTip() {
		return displayTip;
	}

	public void setDisplayTip(String displayTip) {
		this.displayTip = displayTip;
	}
	
	public boolean isShowInDocTitle() {
		return showInDocTitle;
	}

	public void setShowInDocTitle(boolean showInDocTitle) {
		this.showInDocTitle = showInDocTitle;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	/**
	 * Returns the live set, so changes to it affect isValid directly.
	 */
	public Set<FieldValidation> getValidations() {
		return validations;
	}
	
	public void setValidations(Set<FieldValidation> validations) {
		this.validations = validations;
	}
	
	public void addValidation(FieldValidation validation) {
		this.validations.add(validation);
	}
	
	/**
	 * The iteration order of the given set decides which RegexValidation is returned when it holds
	 * several.
	 */
	public static RegexValidation getFirstRegexValidation(Set<FieldValidation> fieldValidations) {
		if (fieldValidations == null || fieldValidations.isEmpty()) {
			return null;
		}
		for (FieldValidation validation: fieldValidations) {
			if (validation instanceof RegexValidation) {
				return (RegexValidation) validation;
			}
		}
		return null;
	}
	
	public RegexValidation getFirstRegexValidation() {
		return Field.getFirstRegexValidation(this.validations);
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Object> getXtraProps() {
		return xtraProps;
	}

	public void setXtraProps(HashMap<String, Object> xtraProps) {
		this.xtraProps = xtraProps;
	}
	
	public int getValueColIdx() {
		return valueColIdx;
	}
	public void setValueColIdx(int valueColIdx) {
		this.valueColIdx = valueColIdx;
	}
	public int getDescrColIdx() {
		return descrColIdx;
	}
	public void setDescrColIdx(int descrColIdx) {
		this.descrColIdx = descrColIdx;
	}
	public Field getFilterField() {
		return filterField;
	}
	public void setFilterField(Field filterField) {
		this.filterField = filterField;
	}
	public int getFilterColIdx() {
		return filterColIdx;
	}
	public void setFilterColIdx(int filterColIdx) {
		this.filterColIdx = filterColIdx;
	}
	public SortingType getListSortType() {
		return listSortType;
	}
	public void setListSortType(SortingType listSortType) {
		this.listSortType = listSortType;
	}
	
	/**
	 * A null filter value returns every row; otherwise only rows whose filter column matches are
	 * kept. Rows are de-duplicated by their display string, which is the description unless it is
	 * blank. So rows (A, Red) and (B, Red) collapse to the first, A. A non-list or typeless field
	 * yields an immutable empty list.
	 */
	public List<FieldType.ListItem> getValues(String filterColValue) {
		if (this.getType() == null || !this.getType().isList()) {
			return Collections.emptyList();
		}
		List<FieldType.ListItem> ret = new ArrayList<>();
		Set<String> definedVals = new HashSet<>();
		for (FieldType.ListItem li: this.getType().getValues()) {
			// The comparison ignores case; a non-null filter value relies on filterColIdx pointing
			// to a real column.
			if (filterColValue == null || li.getColumnValue(this.getFilterColIdx()).equalsIgnoreCase(filterColValue)) {
				//filter match
				Field.FieldListItem fli = new Field.FieldListItem(li, this.getValueColIdx(), this.getDescrColIdx());
				String fliStr = fli.toString();
				if (!definedVals.contains(fliStr)) {
					definedVals.add(fliStr);
					ret.add(fli);
				}
			}
		}
		// A null sort type is treated like NO_SORTING.
		final Field.SortingType sortingType = this.getListSortType();
		if (sortingType == null || sortingType == Field.SortingType.NO_SORTING) {
			return ret;
		}
		Collections.sort(ret, new Comparator<FieldType.ListItem>() {
			@Override
			public int compare(FieldType.ListItem o1, FieldType.ListItem o2) {
				int res = o1.toString().compareTo(o2.toString());
				// Sorting uses case-sensitive String.compareTo on the display string, so ascending
				// puts "Banana" before "apple"; descending simply negates the result.
				return sortingType == Field.SortingType.ASCENDING ? res : -res;
			}
		});
		return ret;
	}
	
	public boolean isList() {
		return this.getType() != null && this.getType().isList();
	}
	
	/**
	 * A list whose offered values depend on another field, through that field's filter column.
	 */
	public boolean isDynamicList() {
		return this.isList() && this.getFilterField() != null;
	}
	
	public FieldListItem createFieldListItem(String value, String description) {
		return new FieldListItem(value, description);
	}
	
	/**
	 * Copies only the value and description columns, chosen by this field's indexes, into a
	 * two-column item, unlike getValues, which keeps the whole row.
	 */
	public FieldListItem createFieldListItem(FieldType.ListItem listItem) {
		String value = listItem.getColumnValue(this.getValueColIdx());
		String description = listItem.getColumnValue(this.getDescrColIdx());
		return new FieldListItem(value, description);
	}
	
	/**
	 * Reads value and description from chosen column indexes of the wrapped row. equals and
	 * hashCode use only those two strings, so items from different rows with the same value and
	 * description are equal.
	 */
	public static class FieldListItem extends FieldType.ListItem implements IListItem, Serializable {
		
		private static final long serialVersionUID = -4652881472968326803L;
		
		private final int valueColIdx;
		private final int descrColIdx;
				
		public FieldListItem(FieldType.ListItem listItem, int valueColIdx, int descrColIdx) {
			super(listItem);
			this.valueColIdx = valueColIdx;
			this.descrColIdx = descrColIdx;
		}
		
		/**
		 * Builds a two-column row whose value is in column 0 and description in column 1.
		 */
		public FieldListItem(String value, String descr) {
			super(Arrays.asList(value, descr));
			this.valueColIdx = 0;
			this.descrColIdx = 1;
		}
		
		@Override
		public int hashCode() {
			int hash = 3;
			String value = this.getValue();
			String descr = this.getDescription();
			hash = 53 * hash + (value != null ? value.hashCode() : 0);
			hash = 53 * hash + (descr != null ? descr.hashCode() : 0);
			return hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final String thisValue = this.getValue();
			final String thisDescr = this.getDescription();
			final Field.FieldListItem other = (Field.FieldListItem)obj;
			if (thisValue == null ? other.getValue() != null : !thisValue.equals(other.getValue())) {
				return false;
			}
			if (thisDescr == null ? other.getDescription() != null : !thisDescr.equals(other.getDescription())) {
				return false;
			}
			return true;
		}
		
		@Override
		public String getValue() {
			return this.getColumnValue(this.valueColIdx);
		}
		
		@Override
		public String getDescription() {
			return this.getColumnValue(this.descrColIdx);
		}
		
		@Override
		public String toString() {
			return Field.FieldListItem.getAsString(this.getValue(), this.getDescription());
		}
		
		/**
		 * Example: ("X1", " Red ") gives "Red", and ("X1", "  ") or ("X1", null) gives "X1".
		 */
		public static String getAsString(String value, String description) {
			String descr = description != null ? description.trim() : "";
			return descr.isEmpty() ? value : descr;
		}
	}
	
	/**
	 * Compares configuration member by member, including resolved column indexes and sort type.
	 * Uuid, fieldTypeName/Uuid, valueColumn, descriptionColumn, regexValidation and filterFieldRef
	 * are not compared.
	 */
	public boolean equalsWithField(Field other) {
		if (other == null) {
			return false;
		}
		if ((this.type != other.type &&
			 (this.type == null || !this.type.equals(other.type)))) {
			return false;
		}
		if ((this.defaultValue == null ? other.defaultValue != null : !this.defaultValue.equals(other.defaultValue))) {
			return false;
		}
		if (this.required != other.required) {
			return false;
		}
		if (this.hidden != other.hidden) {
			return false;
		}
		if (this.sticky != other.sticky) {
			return false;
		}
		if (this.readOnly != other.readOnly) {
			return false;
		}
		if ((this.name == null ? other.name != null : !this.name.equals(other.name))) {
			return false;
		}
		if ((this.displayLabel == null ? other.displayLabel != null : !this.displayLabel.equals(other.displayLabel))) {
			return false;
		}
		if ((this.displayTip == null ? other.displayTip != null : !this.displayTip.equals(other.displayTip))) {
			return false;
		}
		if (this.showInDocTitle != other.showInDocTitle) {
			return false;
		}
		if (this.pageNum != other.pageNum) {
			return false;
		}
		if ((this.xtraProps != other.xtraProps && (this.xtraProps == null || !this.xtraProps.equals(other.xtraProps)))) {
			return false;
		}
		// Order is ignored. Each validation of this field is located in the other's list by
		// equals, then checked in depth with equalsWithFieldValidation; the sizes must match
		// first.
		if (this.validations != other.validations) {
			if (this.validations == null || other.validations == null) {
				return false;
			}
			if (this.validations.size() != other.validations.size()) {
				return false;
			}
			Iterator<FieldValidation> it = this.validations.iterator();
			List<FieldValidation> otherValidators = new ArrayList<>(other.validations);
			while(it.hasNext()) {
				FieldValidation validation = it.next();
				int oidx = otherValidators.indexOf(validation);
				if (oidx < 0) {
					return false;
				}
				FieldValidation otherValidation = otherValidators.get(oidx);
				if (validation == otherValidation ||
					(validation != null && otherValidation != null &&
					 validation.equalsWithFieldValidation(otherValidation))) {
					//OK
				} else {
					return false;
				}
			}
		}
		if (this.valueColIdx != other.valueColIdx) {
			return false;
		}
		if (this.descrColIdx != other.descrColIdx) {
			return false;
		}
		// Filter fields are compared recursively with equalsWithField, so a chain of filter fields
		// is followed to its end.
		if ((this.filterField != other.filterField &&
			  (this.filterField == null || !this.filterField.equalsWithField(other.filterField)))) {
			return false;
		}
		if (this.filterColIdx != other.filterColIdx) {
			return false;
		}
		if (this.listSortType != other.listSortType) {
			return false;
		}
		return true;
	}
}
