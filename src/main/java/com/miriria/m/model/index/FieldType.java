package com.miriria.m.model.index;

import com.miriria.m.model.AbstractVersionedEntity;
import com.miriria.m.model.IAvailable;
import com.miriria.m.model.IDeletable;
import com.miriria.m.model.ISerializableAware;
import com.miriria.m.model.ITranslator;
import com.miriria.m.model.UuidEntity;
import com.miriria.m.util.DataTypeUtil;
import com.miriria.m.util.ILog;
import com.miriria.m.util.Serializer;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Field type descriptor. Entities store field values according to this description.
 * <p>
 *   <b>Known Values</b>
 * A list of values can be associated with this field type. In such case, each value represents a record
 * and may contain multiple columns of data.
 * <p>
 * <b>Notice:</b><br> Changing field type is not recommended, as this could damage
 * existing/previous index entries that use this field.
 */
public class FieldType extends AbstractVersionedEntity implements IAvailable, IDeletable, ISerializableAware, Serializable {

    public  enum FieldDataType {
        CHAR,
        INTEGER,
        DOUBLE,
        DATE,
        DATETIME,
        TIME,
        TIMESTAMP;

        public static ITranslator translator = null;

        @Override
        public String toString() {
            // The translator is one static field shared by all constants. With none set, the
            // constant name is used.
            return translator == null ? super.toString() : translator.enumToString(this);
        }
    };

    private static final long        serialVersionUID = -6821922099970798554L;

    /**
     * UTC date time format, one per thread
     */
    private static final ThreadLocal<SimpleDateFormat> utcDateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance();
            // The UTC calendar is set before the pattern, so the output does not depend on the
            // default time zone. Each thread gets its own instance because SimpleDateFormat keeps
            // parse state.
            sdf.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            return sdf;
        }
    };

    /**
     *  The name of the field
     */
    @JsonProperty
    protected String                 name;

    /**
     *  The description of the field
     */
    @JsonProperty
    protected String                 description;

    /**
     * <b>CHAR</b> - string
     * <br><b>INTEGER</b> - integer
     * <br><b>DOUBLE</b> - double value
     * <br><b>DATE, DATETIME and TIMESTAMP</b> - time entry
     * <br><b>TIME</b> - time of day
     */
    @JsonProperty
    protected FieldDataType            dataType;

    /**
     * List values associated with this field type; may be empty.
     */
    @JsonProperty("value")
    protected List<ListItem>         values           = new ArrayList<ListItem>();

    /**
     * Column names describing the contents of List items. Used when {@link #setList(boolean)}
     */
    protected List<String>           listItemsColumnNames = null;

    /**
     * <b>True</b> - known values are mandatory<br>
     * <b>False</b> - known values serve as a helper for input, but other data can be specified as well
     */
    @JsonProperty
    protected boolean                strict;

    /**
     * Sensitivity of CHAR data. Applies only to CHAR
     */
    @JsonProperty
    protected boolean                caseSensitive;

    /**
     * Column names of list items as loaded; copied to {@link #listItemsColumnNames} after deserialization.
     **/
    @JsonProperty
    private Serializer.TableColumns tableColumns;

    protected String typeAsString;

    /**
     * Convenience method for browser communication.
     * @return name of the data type
     */
    public String getTypeAsString() {
        // name() ignores the translator, so the browser always sees the constant name, e.g.
        // "DATETIME". Throws when dataType is null.
        return getDataType().name();
    };

    /**
     * Convenience method for browser communication.
     * @param typeAsString
     */
    public void setTypeAsString(String typeAsString) {};

    /**
     * Flag indicating whether field is available for indexing.
     * @param available
     */
    public void setAvailable(boolean available) {

        this.available = available;
    }

    /**
     * Number of characters. Applies to CHAR only.
     */
    @JsonProperty
    protected int length = 20;

    /**
     * Ranges for dataTypes INTEGER, DOUBLE, DATE, DATETIME, TIME and TIMESTAMP. If empty, no ranges
     * are applied. Values may be separated with ';' or '|'. Each value is exactly as follows:<br>
     * <b>low rangeOp high</b>
     * Where rangeOp is "::" (or "-"). Note: high and low
     * are validated to make sure low is not greater than high.
     */
    @JsonProperty
    protected String ranges = "";

    /**
     * Date time pattern to use when parsing/formatting date and time values
     */
    @JsonProperty
    protected String dateTimePattern;

    /**
     * Patterns recognized and allowed in date time pattern
     */

    static String DATE_PLACEHOLDERS = "GyYMwWDdFEu";
    static String TIME_PLACEHOLDERS ="aHkKhmsSzZ";





    public FieldType() {
    }

    @Override
    public void beforeSerialization() {
    };

    @Override
    public void afterDeserialization(Map<String, UuidEntity> entitiesByUuid) {
        // Column names are taken from tableColumns only when it was loaded. Otherwise
        // listItemsColumnNames keeps its current value.
        if(tableColumns != null) {
            listItemsColumnNames = tableColumns.columns;
        }

        setRanges(ranges);
    }
    /**
     * Flag indicating whether field is available for indexing
     * @return true if field is available for indexing, false otherwise
     */
    @Override
    public boolean isAvailable() {
        return available;
    }

    /**
     * Compares this FieldType with provided FieldType for equality of class and all settings.
     *
     * @param type
     * @return {@code true} if the supplied object is similar to this object
     */
    public boolean equalsWithFieldType(FieldType type) {
        if (type == null) {
            return false;
        }

        // A subclass instance never matches a base FieldType. deleted, available and superclass
        // state are not compared.
        if (getClass() != type.getClass())
            return false;

        if (this.name == null ? type.name != null : !this.name.equals(type.name))
            return false;
        if (this.description == null ? type.description != null : !this.description.equals(type.description))
            return false;
        if (this.dataType != type.dataType)
            return false;
        // Identical list references, including both null, match without looking at items.
        // Otherwise items are compared in order with equalsWithListItem, so the same items in
        // another order do not match.
        if (this.values != type.values) {
            if (this.values == null || type.values == null)
                return false;
            if (this.values.size() != type.values.size())
                return false;
            for (int i = 0; i < this.values.size(); i++) {
                ListItem item = this.values.get(i);
                ListItem otherItem = type.values.get(i);
                if (item != otherItem && (item == null || otherItem == null || !item.equalsWithListItem(otherItem)))
                    return false;
            }
        }

        if (this.listItemsColumnNames != type.listItemsColumnNames && (this.listItemsColumnNames == null || !this.listItemsColumnNames.equals(type.listItemsColumnNames)))
            return false;
        if (this.list != type.list)
            return false;
        if (this.strict != type.strict)
            return false;
        if (this.caseSensitive != type.caseSensitive)
            return false;
        if (this.length != type.length)
            return false;
        if (this.dateTimePattern == null ? type.dateTimePattern != null : !this.dateTimePattern.equals(type.dateTimePattern))
            return false;
        if (this.ranges == null ? type.ranges != null : !this.ranges.equals(type.ranges))
            return false;
        return true;
    }

    @JsonProperty
    protected boolean list =  false;

    protected transient SimpleDateFormat dateFormat = null;

    protected boolean deleted = false;

    protected boolean available = true;

    private DecimalFormat decF2;

    /**
     * Built once per instance and reused. A later setDataType does not rebuild it, while
     * setDateTimePattern applies a new non-empty pattern to it. A non-empty dateTimePattern always
     * replaces the defaults below.
     */
    private SimpleDateFormat getDateFormat() {

        if (dateFormat == null) {

            if (dataType != null) {

                switch (dataType) {
                    case TIME:
                        dateFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
                        // TIME defaults to "HH:mm:ss" whatever the locale's short time style is.
                        dateFormat.applyPattern("HH:mm:ss");

                        if (dateTimePattern != null && !dateTimePattern.isEmpty()) {
                            dateFormat.applyPattern(dateTimePattern);
                        }
                        // Non-lenient parsing rejects out-of-range fields such as month 13 instead
                        // of rolling them into the next year.
                        dateFormat.setLenient(false);
                        break;


                    case DATE:
                        dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.SHORT);
                        if (dateTimePattern != null && !dateTimePattern.isEmpty()) {
                            dateFormat.applyPattern(dateTimePattern);
                        }
                        dateFormat.setLenient(false);
                        break;

                    case DATETIME:
                    case TIMESTAMP:

                        dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.SHORT);
                        // DATETIME and TIMESTAMP default to the locale's short date plus time,
                        // e.g. "M/d/yy" in Locale.US becomes "M/d/yy HH:mm:ss".
                        dateFormat.applyPattern(dateFormat.toPattern() + " HH:mm:ss");

                        if (dateTimePattern != null && !dateTimePattern.isEmpty()) {
                            dateFormat.applyPattern(dateTimePattern);
                        }
                        dateFormat.setLenient(false);
                        break;

                    default:
                        // CHAR, INTEGER and DOUBLE have no date format of their own. A general
                        // date-time instance is returned so callers still get a format.
                        ILog.w("DateFormat requested for wrong dataType: " + dataType.name() + ". This shouldn't have happened");
                        dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();
                        dateFormat.setLenient(false);
                }
            } else {
                ILog
                        .w("DateFormat requested for null dataType. This shouldn't have happened");
                dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();
                dateFormat.setLenient(false);
            }

        }
        return dateFormat;
    }

    @Override
    public String toString() {
        return getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public FieldDataType getDataType() {
        return dataType;
    }

    public void setDataType(FieldDataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Returns a list of values associated with this field type;
     * may be empty
     *
     * @return values
     */
    public List<ListItem> getValues() {
        return values;
    }

    /**
     * @param values the values to set
     */
    private void setValues(List<ListItem> values) {
        this.values = values;
    }

    public void addValue(List<String> data) {
        // Ignored without error when this type is not a list. The data list is stored by reference
        // and its size must equal the number of column names.
        if (isList()) {
            if (data.size() != listItemsColumnNames.size())
                throw new IllegalArgumentException("List item must have " + listItemsColumnNames.size() + " columns");

            values.add(new ListItem(data));
        }
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getRanges() {
        return ranges;
    }

    public void setRanges(String ranges) {

        this.ranges = ranges;
    }

    public String getImpliedDateTimePattern() {
        return getDateFormat().toPattern();
    }

    public String getDateTimePattern() {
        return dateTimePattern;
    }

    /**
     * Sets the date-time pattern (trimmed) and applies it to the date format, if one is already created.
     * @param dateTimePattern
     */
    public void setDateTimePattern(String dateTimePattern) {
        if (dateTimePattern != null)
            dateTimePattern = dateTimePattern.trim();
        this.dateTimePattern = dateTimePattern;

        if (this.dateFormat != null && dateTimePattern != null && !dateTimePattern.isEmpty())
            this.dateFormat.applyPattern(dateTimePattern);

    }

    /**
     * Converts supplied value to string, which is suitable for specified locale.
     * @param value
     * @param locale
     * @return
     */
    public String getValueAsString(Object value, Locale locale){
        switch (getDataType()) {

            case DATE:
            case TIME:
            case TIMESTAMP:
            case DATETIME:
                if (value instanceof Date) {
                    // With a locale, only the cached pattern decides the output; the locale is not
                    // passed on. A value of another class for a date type falls through to
                    // toString.
                    return locale == null ? DataTypeUtil.encodeFieldDataType(value, dataType) : getDateFormat().format((Date) value);
                }
                break;


            case INTEGER:
            case DOUBLE:
                // Grouping is off and fraction digits are not limited, so 1234567.25 formats as
                // "1234567.25" in Locale.US and "1234567,25" in Locale.GERMANY.
                NumberFormat nf = NumberFormat.getInstance(locale == null ? Locale.US : locale);
                nf.setMaximumFractionDigits(Integer.MAX_VALUE);
                nf.setGroupingUsed(false);
                return nf.format(value);

        }
        return value.toString();
    }

    /**
     * Re-formats supplied value by parsing it and converting it back to string.
     * @param value
     * @param forceDefaultLocale
     * @param throwOnError
     * @return
     */
    public String convertStringValue(String value, boolean forceDefaultLocale, boolean throwOnError) {

        try {
            // Parsing and formatting use opposite representations. With forceDefaultLocale true it
            // parses the DataTypeUtil / Locale.US form and formats for the default locale; with
            // false it does the reverse. For DOUBLE with a German default locale, true turns
            // "1234.5" into "1234,5" and false turns "1234,5" into "1234.5".
            value =getValueAsString(getParsedValueAsObject(value, forceDefaultLocale ? null : Locale.getDefault()), forceDefaultLocale ?  Locale.getDefault() : null);

        } catch  (Exception e) {
            // On failure the input string is returned unchanged unless throwOnError is set.
            if (throwOnError)
                throw new RuntimeException(e);
        }

        return value;
    }

    /**
     * Parses supplied string and returns object data type instance of which is applicable for this field type
     * @param value string to be parsed
     * @param locale locale to be used when locale is supplied, else MDS representation is used
     * @return
     * @throws Exception
     */
    public Object getParsedValueAsObject(String value, Locale locale) throws Exception {

        switch (getDataType()) {
            case DATE:
            case TIME:
            case TIMESTAMP:
            case DATETIME:
                // Without a locale, date types use DataTypeUtil's encoding and ignore
                // dateTimePattern. With any locale, the cached format of this instance is used and
                // the locale itself is not applied.
                if (locale == null) {
                    return DataTypeUtil.decodeFieldDataType(value, getDataType());
                } else {
                    Date dt = fixYear(getDateFormat().parse(value));
                    // Without 'S' in the explicit pattern the result is cut to whole seconds, so
                    // 1441098000750 ms becomes 1441098000000.
                    if (!dateFormatIncludesMilliseconds() && dt.getTime() % 1000 != 0) { // truncate milliseconds if pattern does not have them
                        dt.setTime((dt.getTime() / 1000) * 1000);
                    }

                    return dt;
                }

            case INTEGER:
                // NumberFormat.parse reads the leading numeric part, so "12abc" gives 12. intValue
                // drops the fraction, so "3.7" gives 3. Empty or non-numeric text throws
                // ParseException.
                return NumberFormat.getInstance(locale == null ? Locale.US : locale).parse(value).intValue();

            case DOUBLE:
                return NumberFormat.getInstance(locale == null ? Locale.US : locale).parse(value).doubleValue();

            default:
                return value;
        }
    }


    /**
     * Calculates year manually for DATE and TIMESTAMP, when 2-digit years are used.
     * @param dt
     * @return
     */
    private Date fixYear(Date dt) {

        // DATETIME and TIME values are not adjusted.
        if (getDataType() == FieldDataType.DATE || getDataType() == FieldDataType.TIMESTAMP) {
            dt = fix2DigitYear(dt);
        }
        return dt;
    }

    public static Date fix2DigitYear(Date dt) {

        if (dt == null)
            return dt;

        // The default-zone calendar keeps month, day and time of day; only the year field changes.
        // Years of 100 and above are left as they are, e.g. 2015 stays, while 15 becomes 2015 and
        // 87 becomes 1987.
        Calendar c = Calendar.getInstance();
        c.setTime(dt);

        int year = c.get(Calendar.YEAR);

        if (year < 50) {    // 00-49 --> 2000-2049
            year = 2000 + year;

        } else if (year < 100) {    // 50-99 --> 1950 - 1999
            year = 1900 + year;
        }

        c.set(Calendar.YEAR, year);

        return c.getTime();

    }


    /**
     * If the value cannot be parsed with the supplied pattern, tries to parse it with a 2-digit year pattern
     * and formats it back with the supplied pattern.
     * @param value
     * @param parsedPattern - pattern based on which the value was parsed. 2-digit years are allowed.
     */
    public static String fix2DigitYear(String value, String parsedPattern) {

        // The first parse only tests the value. When it succeeds, the value is returned exactly as
        // given, not reformatted. A null value is returned as null.
        if (value != null) {

            SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.SHORT);
            if (parsedPattern != null && !parsedPattern.isEmpty()) {
                sdf.applyPattern(parsedPattern);
            }
            sdf.setLenient(false);

            Date dt;
            try {
                dt = sdf.parse(value);
            } catch (ParseException e) {

                if (parsedPattern == null) {
                    return value;
                }

                String newPattern = null;
                // "yyyy" is tested before "yyy" because every pattern with "yyyy" also contains
                // "yyy". A single "y" is widened only when no "yy" is present. Each replace
                // changes every occurrence.
                if (parsedPattern.contains("yyyy"))
                    newPattern = parsedPattern.replace("yyyy", "yy");
                else if (parsedPattern.contains("yyy"))
                    newPattern = parsedPattern.replace("yyy", "yy");
                else if (!parsedPattern.contains("yy") && parsedPattern.contains("y"))
                    newPattern = parsedPattern.replace("y", "yy");

                if (newPattern == null) {
                    return value;
                }

                SimpleDateFormat sdf2 = (SimpleDateFormat) DateFormat.getDateInstance(SimpleDateFormat.SHORT);
                sdf2.applyPattern(newPattern);
                sdf2.setLenient(false);

                // The retry must consume the whole string without error, otherwise the original
                // value is returned. A parsed date gets its year moved by fix2DigitYear and is
                // then formatted with the original pattern.
                ParsePosition pp = new ParsePosition(0);

                dt = sdf2.parse(value, pp);
                if (pp.getErrorIndex() != -1)
                    return value;

                if (pp.getIndex() != value.length())
                    return value;

                dt = fix2DigitYear(dt);
                value = sdf.format(dt);

            }
        }
        return value;
    }
    /**
     * Checks whether supplied string corresponds to this field type.
     * Uses {@link #isValidObj(java.lang.Object)} internally and {@link #getParsedValueAsObject(java.lang.String, java.util.Locale)}
     * @param value
     * @param locale
     * @return
     */
    public boolean isValid(String value, Locale locale) {

        // Any exception while parsing makes the value invalid. A parsed value is then checked
        // against length or ranges.
        Object parsedValue;
        try {
            parsedValue = getParsedValueAsObject(value, locale);
        } catch (Exception e) {
            return false;
        }
        return isValidObj(parsedValue);
    }


    public boolean isValidObj(Object value) {

        switch (getDataType()) {
            case TIMESTAMP:
            case DATETIME:
            case TIME:
            case DATE:
            case INTEGER:
            case DOUBLE:
                // Ranges are parsed again on every call, without locale or pattern. Numbers are
                // read with Double.parseDouble and dates with DataTypeUtil, not with
                // dateTimePattern. A value passes if any one range holds it; when ranges are set
                // and none matches, it fails.
                if (ranges != null && !ranges.trim().isEmpty()) {
                    try {
                        List <VRange> vRanges = stringToVRanges(ranges, null, null);
                        for (VRange r: vRanges) {
                            if (r.isValid(value))
                                return true;
                        }
                        return false;

                    } catch (Exception e) {
                        // If the ranges text cannot be parsed, the exception is printed and the
                        // value is accepted as if no ranges were set.
                        e.printStackTrace();
                    }
                }
                break;

            case CHAR:
                if (! (value instanceof String))
                    return false;

                // A length of zero or less means no length limit.
                if (getLength() > 0 && ((String)value).length() > getLength()) {
                    return false;
                }
        }

        return true;
    }

    // flags
    /**
     * Returns <b>true</b> if date pattern includes <b>time-related placeholders (hour, minute, second, ...)</b>
     * @return
     */
    public boolean dateFormatIncludesTime() {
        return dateFormatIncludesPlaceholders(TIME_PLACEHOLDERS);
    }

    /**
     * Returns <b>true</b> if date pattern includes <b> date-related placeholders (year, day, week, month, ...)</b>
     * @return
     */
    public boolean dateFormatIncludesDate() {
        return dateFormatIncludesPlaceholders(DATE_PLACEHOLDERS);
    }

    private boolean dateFormatIncludesPlaceholders(String allowedPlaceholders) {
        // Only the explicit dateTimePattern is inspected. With none set the result is false, even
        // when the implied format contains date or time fields.
        if (dateTimePattern != null && !dateTimePattern.isEmpty()) {

            // Quoted literal text is dropped first so its letters are not taken as placeholders,
            // e.g. "yyyy-MM-dd'T'HH" becomes "yyyy-MM-ddHH". Remaining "''" pairs, which stand for
            // a literal quote, are dropped next.
            String pattern = dateTimePattern.replaceAll("\'.+?\'", "");    // remove all within single quotes
            pattern = pattern.replaceAll("''", "");                             // remove escaped quotes

            for (int n = 0; n < pattern.length(); n++) {

                char c = pattern.charAt(n);

                if (Character.isLetter(c) && allowedPlaceholders.indexOf(c) >=0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns true if date pattern includes milliseconds - 'S' character
     */
    private boolean dateFormatIncludesMilliseconds() {
        // Looks at the raw pattern, so an 'S' inside quoted text also counts.
        return dateTimePattern != null && dateTimePattern.indexOf('S') >= 0;
    }


    /**
     * Returns SQL datatype based on data type of this field
     * @return
     */
    public int getSqlType() {
        switch (getDataType()) {

            case DATE:return  Types.DATE;
            case TIME:return Types.TIME;
            case TIMESTAMP:
            // With an explicit pattern without time letters, DATETIME and TIMESTAMP map to
            // Types.DATE. "yyyy-MM-dd" gives DATE, while "yyyy-MM-dd HH:mm" and no pattern (whose
            // default format has the time) give TIMESTAMP.
            case DATETIME: return dateTimePattern == null || dateTimePattern.isEmpty() || dateFormatIncludesTime() ? Types.TIMESTAMP : Types.DATE;

            case CHAR:         return Types.VARCHAR;
            case INTEGER:      return Types.INTEGER;
            case DOUBLE:       return Types.DOUBLE;
        }

        throw new RuntimeException("Invalid FieldDataType");
    }

    @Override
    public FieldType clone() {

        FieldType ft = (FieldType) super.clone();
        // Column names are copied and every ListItem is cloned, so edits to the clone's lists and
        // item data do not reach this instance. The date format is copied for the same reason.
        ft.listItemsColumnNames = listItemsColumnNames != null ? new ArrayList <> (listItemsColumnNames) : null;
        ft.dateFormat = dateFormat != null ? (SimpleDateFormat) dateFormat.clone() : null;
        ft.values = new ArrayList <> (values.size());
        for (ListItem v : values) {
            ft.values.add(v.clone());
        }
        return ft;
    }

    @Override
    public boolean isDeleted() {
        return deleted ;
    }

    @Override
    public void setDeleted(boolean deleted) {

            this.deleted = deleted;
    }

    public ListItem getValueAsListItem(String value) {
        for (ListItem val : getValues()) {
            if (val.toString().equalsIgnoreCase(value)) {
                return val;
            }
        }
        return null;

    }


    /**
     * List of unique columns in this list (single value is a collection of columns). If null, does not represent a list
     * @return
     */
    public List<String> getListItemsColumnNames() {
        return listItemsColumnNames;
    }

    /**
     * Enables support for Lists
     * @param columnNames
     * @param valueColumn
     * @param descriptionColumn
     */
    public void enableList(List<String> columnNames, int valueColumn, int descriptionColumn) {

        // Negative column indices pass unchecked, and neither index is stored. The column list is
        // kept by reference and existing values are cleared.
        if (columnNames == null || columnNames.size() < 1)
            throw new IllegalArgumentException("FieldType that is setup as a list must have at least one column defined");

        if (valueColumn >= 0 && valueColumn >= columnNames.size())
            throw new IllegalArgumentException("Illegal index for Value column");

        if (descriptionColumn >= 0 && descriptionColumn >= columnNames.size())
            throw new IllegalArgumentException("Illegal index for Description column");

        // make it a list
        setList(true);
        listItemsColumnNames = columnNames;

        // remove all values
        values.clear();

    }

    /**
     * Converts this FieldType to a regular field type, that does not represent a list. All values are removed
     */
    public void disableList() {

        setList(false);
        listItemsColumnNames = null;

        // remove all values
        values.clear();

    }

    /**
     * Returns a list of ListItems without duplicates, compared by their string representation.
     * @return
     */
    public List<ListItem> getDistinctValues() {

        List<ListItem> uniqueItems = new ArrayList<>();


        for (ListItem item : getValues()) {
            // filter out duplicates
            if (!listContainsItem(uniqueItems, item)) {

                uniqueItems.add(item);
            }
        }

        return uniqueItems;
    }

    /**
     * Returns unique values of requested column. No repetitions
     * @param column
     * @return
     */
    public List<String> getDistinctValues(String column) {

        List<String> uniques = new ArrayList<>();

        // Requires list column names to be set. Items with fewer columns contribute "" for this
        // column, since getColumnValue does not throw.
        int posInList = listItemsColumnNames.indexOf(column);
        if (posInList == -1)
            throw new IllegalArgumentException("Field type does not contain column '" + column + "'");

        for (ListItem item : getValues()) {
            String val = item.getColumnValue(posInList);
            if (!uniques.contains(val)) {
                uniques.add(val);
            }
        }

        return uniques;
    }

    /**
     * Returns list of non repeated ListItems where all of them have specific value in the defined column
     * @param columnToFilter
     * @param filterVal
     * @return a list of unique ListItems
     */
    public List<ListItem> getFilteredValues(String columnToFilter, String filterVal) {

        List<ListItem> filteredItems = new ArrayList<>();

        // Returns an empty list when this is not a list or the column is unknown. Each item must
        // hold a non-null value at the filter column, since get and equals are called on it
        // directly.
        if (isList() && listItemsColumnNames != null && listItemsColumnNames.size() > 0) {

            int index = listItemsColumnNames.indexOf(columnToFilter);
            if (index != -1) {

                for (ListItem item : getValues()) {
                    if (item.getData().get(index).equals(filterVal)) {
                        // filter out duplicates
                        if (!listContainsItem (filteredItems, item)) {

                            filteredItems.add(item);
                        }
                    }
                }
            }
        }

        return filteredItems;
    }


    /**
     * Checks if list already contains item based on its string representation
     * @param list
     * @param item
     * @return
     */
    private static boolean listContainsItem(List<ListItem> list, ListItem item) {
        String description = item.toString();
        for (ListItem p : list) {
            if (p.toString().equals(description)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests whether this field type represents a list
     * @return true if this field type is a list
     */
    public boolean isList() {
        return list;
    }

    /**
     * marks this field type as a list
     * @param list
     */
    private void setList(boolean list) {
        this.list = list;
    }


    private List<VRange> stringToVRanges(String text, Locale locale, String pattern) throws ParseException {
        // The text is split on ';' or '|' and blank pieces are skipped, so "1.1-2 | 5-6" yields
        // two ranges and "" yields none. CHAR has no range type and throws.
        List<VRange> l = new ArrayList<> ();

        // ranges are separated by ';' or '|'
        String [] list = text.split(";|\\|");

        for(String s: list) {
            if (s.trim().length() == 0) {
                continue;
            }

            VRange range = null;

            switch (getDataType()) {

                case DOUBLE:
                case INTEGER:
                    range  = new NumberRange();
                    break;

                case TIME:
                case DATE:
                case TIMESTAMP:
                case DATETIME:
                    range = new DateRange();
                    break;

                default:    throw new RuntimeException("Unsupported type for ranges");
            }

            range.fromRange(s, locale, pattern);
            l.add(range);
        }

        return l;
    }

    private String vRangesToString(List<VRange> ranges, Locale locale, String pattern) {

        // Ranges are joined by " ; " and the trailing separator is cut, e.g. "1.1 :: 2 ; 5 :: 6".
        StringBuilder sb = new StringBuilder();

        for (VRange r : ranges) {
            sb.append(r.toString(locale, pattern)).append(" ; ");
        }

        if (sb.toString().endsWith(" ; ")) {
            return sb.substring(0, sb.length() -3);
        }

        return sb.toString();
    }




    static String [] rangeSplit(String s) {

        s = s.trim();
        if (s.equals("")) {
            return null;
        }

        // Uses "::" as the separator when it appears after the first character, otherwise "-".
        // Example: "1.1-2" gives ["1.1", "2"], and "2015-09-01 :: 2015-09-02" gives the two dates,
        // because the dates' own dashes would split into more than two parts on "-".
        String [] array = s.split(s.indexOf("::") <= 0 ? "-" : "::");
        // Any count other than two parts yields null. "-1-2" split on "-" gives three parts, so a
        // negative low bound needs the form "-1 :: 2".
        if (array.length != 2) {
            return null;
        }
        array[0] = array[0].trim();
        array[1] = array[1].trim();

        return array;
    }

    static void testRanges() {

        // For "1.1-2 | 5-6" the loop prints true for 2, 5 and 6 and false for 0, 1, 3 and 4.
        FieldType ft = new FieldType();
        ft.setDataType(FieldDataType.DOUBLE);
        ft.setRanges("1.1-2 | 5-6");
        for (int i = 0; i < 7; i++) {
            System.out.println("isValid: " + i + ": " + ft.isValid(Integer.toString(i), null));
        }

        System.out.println("\r\nDATE:");
        ft.setDataType(FieldDataType.DATE);
        ft.setDateTimePattern("yyyy-MM-dd");
        ft.setRanges("2015-09-01 :: 2015-09-02 | 2015-10-11 :: 2015-10-16 ");
        for (String s : new String[]{"2015-09-01", "2015-09-02", "2015-09-03", "2015-10-10", "2015-10-16"}) {
            System.out.println("isValid: " + s + ": " + ft.isValid(s, null));
        }

        System.out.println("\r\nTIMESTAMP:");
        ft.setDataType(FieldDataType.TIMESTAMP);
        ft.setDateTimePattern("yyyy-MM-dd HH:mm:ss");
        ft.setRanges("2015-09-01T09:00:00.000+03:00 :: 2015-09-01T09:00:01.000+03:00 | 2015-09-01T00:00:00.000+03:00 :: 2015-09-01T00:00:05.000+03:00");
        for (String s : new String[]{"2015-09-01T09:00:01", "2015-09-01T09:00:02", "2015-09-01T00:00:01"}) {
            System.out.println("isValid: " + s + ": " + ft.isValid(s, null));
        }

        System.out.println("\r\nTIME:");
        ft.setDataType(FieldDataType.TIME);
        ft.setDateTimePattern("HH:mm:ss");
        ft.setRanges("09:00:00.000 :: 09:00:01.000");
        String[] values = {"09:00:01", "09:00:02"};
        for (String s : values) {
            System.out.println("isValid: " + s + ": " + ft.isValid(s, null));
        }
    }

    public static void main(String[] args) {
        testRanges();
    }


    abstract class VRange <T> {

        T low;
        T high;

        VRange() {}

        public VRange(T low, T high) {
            this.low = low;
            this.high = high;

        }

        public T getLow() {
            return low;
        }

        public T getHigh() {
            return high;
        }


        abstract void fromRange(String range, Locale locale, String pattern) throws ParseException;
        public abstract boolean isValid(T value);

        abstract String toString(Locale l, String pattern);



    }

    class NumberRange extends VRange <Number> {

        NumberRange() {
            super();
        }

        @Override
        void fromRange(String range, Locale locale, String pattern) throws ParseException {

            String[] vals = rangeSplit(range);

            // Without a locale the bounds are plain Java decimals such as "1.1". With a locale,
            // NumberFormat reads its form, such as "1,1" in Locale.GERMANY.
            if (locale == null) {
                low = Double.parseDouble(vals[0]);
                high = Double.parseDouble(vals[1]);

            } else {
                NumberFormat nf = NumberFormat.getInstance(locale);
                low = nf.parse(vals[0]);
                high = nf.parse(vals[1]);
            }

            // Equal bounds are allowed, e.g. "5-5" accepts only 5. A low above high raises
            // ParseException.
            if (low.doubleValue() > high.doubleValue()) {
                throw new ParseException("low is greater than high", 0);
            }
        }

        @Override
        String toString(Locale locale,  String pattern) {

            NumberFormat nf = NumberFormat.getInstance(locale == null ? Locale.US : locale);
            nf.setMaximumFractionDigits(Integer.MAX_VALUE);
            nf.setGroupingUsed(false);
            return nf.format(low) + " :: " + nf.format(high);
        }

        /**
         * INTEGER values are also compared as doubles, so the range "1.1-2" accepts 2 but not 1.
         */
        @Override
        public boolean isValid(Number value) {
            // inclusive

            return value.doubleValue() >= low.doubleValue() && value.doubleValue() <= high.doubleValue();
        }
    }

    class DateRange extends VRange <Date> {

        DateRange() {
            super();
        }

        @Override
        void fromRange(String range, Locale locale, String pattern) throws ParseException {
            String[] vals = rangeSplit(range);

            // isValidObj passes no pattern, so range dates there are always decoded by
            // DataTypeUtil for the current data type.
            if (pattern == null) {
                low = (Date) DataTypeUtil.decodeFieldDataType(vals[0], getDataType());
                high = (Date) DataTypeUtil.decodeFieldDataType(vals[1], getDataType());

            } else {
                SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance();
                sdf.applyPattern(pattern);
                low = sdf.parse(vals[0]);
                high = sdf.parse(vals[1]);

            }

            // Equal bounds are allowed, so a range can hold a single instant.
            if (low.getTime() > high.getTime()) {
                throw new ParseException("low is greater than high", 0);
            }
        }

        @Override
        String toString(Locale l, String pattern) {

            if (pattern == null) {
                return
                        DataTypeUtil.encodeFieldDataType(low, getDataType())
                        + " :: " + DataTypeUtil.encodeFieldDataType(high, getDataType());
            } else {
                SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance();
                sdf.applyPattern(pattern);
                return sdf.format(low) + " :: " + sdf.format(high);
            }

        }

        @Override
        public boolean isValid(Date value) {

            // Bounds and value are compared as default-zone calendars, inclusive at both ends. The
            // widening below applies only to TIMESTAMP and DATETIME whose explicit pattern has no
            // time letters, moving low toward the start of its day and high toward its end.
            Calendar clow = GregorianCalendar.getInstance();
            Calendar chigh = GregorianCalendar.getInstance();
            clow.setTime(low);
            chigh.setTime(high);

            Calendar cvalue = GregorianCalendar.getInstance();
            cvalue.setTime(value);

            // when date time pattern has no time information, the ranges are widened to whole days:
            if ((getDataType() == FieldDataType.TIMESTAMP || getDataType() == FieldDataType.DATETIME) && (!dateFormatIncludesTime())) {
                clow.set(Calendar.HOUR_OF_DAY, 0); clow.set(Calendar.MINUTE, 0); clow.set(Calendar.SECOND, 0);
                chigh.set(Calendar.HOUR_OF_DAY, 23); chigh.set(Calendar.MINUTE, 59); chigh.set(Calendar.SECOND, 59);
            }

            // inclusive
            return cvalue.compareTo(clow) >= 0 && chigh.compareTo(cvalue) >= 0;
        }
    }

    public static class ListItem implements Serializable, Cloneable {

        private static final long serialVersionUID = 2216051058316305628L;

        @JsonProperty("column")
        private List<String> data = null;

        /**
         * A new item starts with two empty columns.
         */
        public ListItem() {
            this.data = new ArrayList<>();
            data.add("");
            data.add("");
        }
        public ListItem(ListItem src) {
            data = new ArrayList<>(src.data);
        }

        /**
         * Keeps the given list itself, while the copy constructor and clone copy it.
         */
        public ListItem(List<String> data) {
            this.data = data;
        }

        public String getColumnValue(int column) {
            // Out-of-range indices yield "" instead of throwing.
            return (column >= 0 && column < data.size() ? data.get(column) : "");
        }

        /**
         * Columns are joined by '\n' with null written as empty, e.g. ["a", null, "c"] becomes
         * "a\n\nc". An empty list gives "".
         */
        private String getDataAsString() {
            StringBuilder sb = new StringBuilder();
            for(String val: data) {
                if (val != null) {
                    sb.append(val);
                }
                sb.append('\n');
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }

        /**
         * Reverses getDataAsString, e.g. "a\n" gives ["a", ""]. A null column comes back as "".
         */
        private void setDataAsString(String vals) {
            data = new ArrayList<>();
            for(String val: vals.split("\n", -1)) { // -1 keeps trailing empty elements
                data.add(val);
            }
        }

        public List<String> getData() {
            return data;
        }

        /**
         * The columns as getDataAsString joins them, so items holding the same data give the same
         * text.
         */
        @Override
        public String toString() {
            return getDataAsString();
        }

        @Override
        public ListItem clone() {
            try {
                ListItem clone = (ListItem)super.clone();
                clone.data = new ArrayList<>(this.data);
                return clone;
            } catch (CloneNotSupportedException e) {
                throw  new RuntimeException(e);
            }
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // The hash depends only on data, matching equals.
            hash = 97 * hash + (this.data != null ? this.data.hashCode() : 0);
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
            final ListItem other = (ListItem) obj;
            if (this.data == other.data) {
                return true;
            }
            if (this.data != null) {
                return this.data.equals(other.data);
            }
            return false;
        }


        /**
         * Same data comparison as equals, but without the class check.
         */
        public boolean equalsWithListItem(ListItem other) {
            if (other == null) {
                return false;
            }
            if (this.data == other.data) {
                return true;
            }

            if (this.data != null) {
                return this.data.equals(other.data);
            }

            return false;
        }

    }
}
