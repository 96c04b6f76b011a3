/*
 * Node of the batch tree that holds per-node index data: trimmed string properties, per-Field
 * value holders and free-form tags. Level navigation finds the enclosing Batch with
 * getParentOfClass and then walks its breadth-first enumeration. This gives indexes, siblings and
 * next or previous pages across parent boundaries. Display names come from a single static
 * ILevelNameCB that any caller can swap out. Before serialization, beforeSerialization copies the
 * maps into the fieldValue and property lists, which carry the JSON annotations.
 */
package com.miriria.m.model;

import com.miriria.m.model.index.Field;
import com.miriria.m.model.index.IListItem;
import com.miriria.m.model.index.IndexClass;
import com.miriria.m.util.Serializer;
import com.miriria.m.util.StringUtil;
import com.owlike.genson.annotation.JsonIgnore;
import com.owlike.genson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WNode extends WNodeBase implements ISerializableAware, Serializable {

    private static final long serialVersionUID = -738512897538707302L;

    public static final String PROP_BATCH_STRUCTURE = "batchStructure";

    public static final String PROP_NODENAME                = "nodeName";
    public static final String PROP_FIELDVALUE              = "fieldvalue.";
    public static final String PROP_PROPERTY                = "property.";

    public enum TriState {
        YES, NO, NA
    };


    public static interface INameCB {
        public String getNodeName(WNode node, String name);
    }

    /**
     * Maps a node class to its display name, which may be a template such as "p. $Index".
     */
    public static interface ILevelNameCB {
        public String getNodeName(Class clz);
    }

    /**
     * Shared by every node. setLevelNameCallback swaps it globally.
     */
    protected static ILevelNameCB levelNameCB = createDefaultLevelNameCB();

    /**
     * Classes in the table get a template whose placeholders are returned unexpanded. Any other
     * class gets its simple name, so com.miriria.m.model.WNode yields "WNode".
     */
    public static ILevelNameCB createDefaultLevelNameCB() {
        return new ILevelNameCB() {

            Map<Class, String> names = new HashMap<>();

            @Override
            public String getNodeName(Class clz) {

                // The table is filled on the first lookup, so each default callback instance
                // builds its own copy.
                if (names.size()==0) {
                    names.put(Job.class,        "Job $Index");
                    names.put(Batch.class,      "Batch $Index");
                    names.put(Folder.class,     "Folder $Index");
                    names.put(Document.class,   "Doc $Index - $ChildCount page(s)");
                    names.put(Page.class,       "p. $Index");
                    names.put(PageEDoc.class,   "$OriginalFileName");

                }

                String n = names.get(clz);
                if (n == null) {
                    String fullName = clz.getName();
                    String[] parts = fullName.split("\\.");
                    if (parts.length > 0) {
                        n = parts[parts.length-1];
                    } else {
                        n = fullName;
                    }
                }

                return n;
            }

        };
    }

    /**
     * Written only by beforeSerialization, as a list form of idxFieldValues.
     */
    @JsonProperty
    protected List<Serializer.FieldValue>            fieldValue;

    /**
     * Written only by beforeSerialization, as a list form of properties.
     */
    @JsonProperty
    protected List<Serializer.Property>              property;

    /**
     * Passing null restores a fresh default callback instead of leaving the field null.
     */
    public static void setLevelNameCallback(ILevelNameCB cb) {
        levelNameCB = cb != null ? cb : createDefaultLevelNameCB();
    }

    public static String getLevelName(Class clz) {
        return levelNameCB.getNodeName(clz);
    }

    /**
     * Uses the runtime class, so each subclass gets its own template.
     */
    protected String getLevelName() {
        return levelNameCB.getNodeName(getClass());
    }

    /**
     * stores properties about this document. Properties are
     * all String-based.
     */
    protected Map<String, String>                    properties    = new HashMap<>();

    /** holds values of index fields */
    protected Map<Field, FieldValueHolder>           idxFieldValues = new HashMap<>();


    /**
     * an assigned index class
     */
    @JsonIgnore
    private IndexClass indexClass = null;

    private Map<Object, Serializable>                tags          = new HashMap<>();

    public WNode() {
    }

    public WNode(Object userObject) {
        super(userObject, true);
    }

    /**
     * Each Field is reduced to its name, and empty list values and descriptions are passed through
     * StringUtil.nullIfEmpty. The lists are rebuilt only when their map has entries.
     */
    @Override
    public void beforeSerialization() {

        if (idxFieldValues.size() > 0) {
            this.fieldValue = new ArrayList<>();
            for (Field field: idxFieldValues.keySet()) {
                Serializer.FieldValue fv = new Serializer.FieldValue();
                FieldValueHolder h = idxFieldValues.get(field);
                fv.fieldName = field.getName();
                fv.value = h.getValue();
                fv.listValue = StringUtil.nullIfEmpty(h.getListValue());
                fv.listDescription = StringUtil.nullIfEmpty(h.getListDescr());
                fieldValue.add(fv);
            }
        }

        if (properties != null && !properties.isEmpty()) {
            property = new ArrayList<>();
            for (String key: properties.keySet()) {
                property.add(new Serializer.Property(key, properties.get(key)));
            }
        }
    }

    /**
     * Does nothing when there are no children. Otherwise it sorts the list returned by getChildren
     * in place.
     */
    public void sortChildren(Comparator cmp) {
        if (getChildren() != null) {
            if (getChildren().size() > 0) {
                Collections.sort(getChildren(), cmp);
            }
        }
    }

    /**
     * Compares toString text lexicographically, so the order follows display names and not numeric
     * position.
     */
    public void sortChildren() {
        sortChildren(new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                WNode n1 = (WNode)o1;
                WNode n2 = (WNode)o2;
                return n1.toString().compareTo(n2.toString());
            }
        });
    }

    /**
     * Requires the exact runtime class, so a PageEDoc does not match a Page here, unlike in
     * clzEqual.
     */
    protected boolean objectIsOfSameClass(Object o) {
        return o.getClass().equals(this.getClass());
    }

    public int getLevelIndex() {
        //returns the ordinal value of this level (this may be a page, document, etc.) in the
        //overall order of levels of the same type. Document-wnodes get the document index,
        //page-wnodes get the page number, etc.

        Batch batch = getParentOfClass(Batch.class);
        if (batch == null) {
            return -1;
        }

        int result = 0;
        Enumeration e = batch.breadthFirstEnumeration();
        while(e.hasMoreElements()) {
            Object o = e.nextElement();
            if (objectIsOfSameClass(o)) {
                result++;
            }
            if (o == this) {
                break;
            }
        }
        return result-1;
    }


    public static boolean clzEqual(WNode node1, WNode node2) {
        return clzEqual(node1.getClass(), node2.getClass());
    }

    /**
     * PageEDoc is treated as Page, so both kinds share one level.
     */
    public static boolean clzEqual(Class clz1, Class clz2) {
        if (clz1 == PageEDoc.class) {
            clz1 = Page.class;
        }
        if (clz2 == PageEDoc.class) {
            clz2 = Page.class;
        }
        return clz1 == clz2;
    }


    /**
     * Gives each node its zero-based position among same-level nodes of the first node's batch,
     * all in one breadth-first pass. For example, with pages A, B, C, D in that order and nodes
     * [B, D], the result is B=1 and D=3. It throws when the nodes mix levels or when any node is
     * outside that batch.
     */
    public static Map<WNode, Integer> getLevelIndexes(List<? extends WNode> nodes) {
        Map<WNode, Integer> result = new HashMap<>();
        if (nodes == null || nodes.isEmpty()) {
            return result;
        }

        WNode checkNode = nodes.get(0);
        Batch batch = checkNode.getParentOfClass(Batch.class);
        if (batch == null) {
            throw new RuntimeException("first node does not belong to a batch");
        }

        for (WNode n: nodes) {
            if (!clzEqual(n, checkNode)) {
                throw new RuntimeException("All wnodes must be of the same type");
            }
            // -1 marks a node not yet found, and the check below relies on it.
            result.put(n, -1);
        }


        int curIndex = 0;
        Enumeration e = batch.breadthFirstEnumeration();
        while(e.hasMoreElements()) {
            WNode current = (WNode)e.nextElement();
            // The counter advances for every same-level node, listed or not, so indexes are
            // batch-wide.
            if (clzEqual(current, checkNode)) {
                if (result.containsKey(current)) {
                    result.put(current, curIndex);
                }
                curIndex++;
            }
        }

        for (Integer index: result.values()) {
            if (index == -1) {
                throw new RuntimeException("At least one wnode was not found in this batch");
            }
        }

        return result;
    }


    /**
     * Tries the direct previous sibling first. Otherwise it returns the last node of the exact
     * same class met before this one in the batch's breadth-first order. For example, the first
     * page of document 2 yields the last page of document 1. Returns null without a batch or a
     * match.
     */
    public WNode getPreviousSiblingLevel() {
        WNode res = (WNode)getPreviousSibling();
        if (res != null) {
            return res;
        }

        Batch batch = getParentOfClass(Batch.class);
        if (batch == null) {
            return null;
        }

        Class desiredClz = getClass();

        WNode previous = null;
        Enumeration e = batch.breadthFirstEnumeration();
        while(e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o == this) {
                break;
            }

            if (o.getClass().equals(desiredClz)) {
                //keep previous until its past you
                previous = (WNode)o;
            }
        }

        return previous;
    }

    /**
     * Mirrors getPreviousSiblingLevel and returns the first node of the exact same class met after
     * this one in breadth-first order.
     */
    public WNode getNextSiblingLevel() {
        WNode res = (WNode)getNextSibling();
        if (res != null) {
            return res;
        }

        Batch batch = getParentOfClass(Batch.class);
        if (batch == null) {
            return null;
        }

        Class desiredClz = getClass();

        boolean foundThis = false;
        Enumeration e = batch.breadthFirstEnumeration();
        while(e.hasMoreElements()) {
            Object o = e.nextElement();
            if (foundThis && o.getClass().equals(desiredClz)) {
                return (WNode)o;
            }

            if (!foundThis && o == this) {
                foundThis = true;
            }
        }

        return null;
    }

    /**
     * The walk starts with this node itself and needs an exact class match. It returns null when
     * no ancestor matches.
     */
    public <P extends WNode> P getParentOfClass(Class<P> clz) {

        if (getClass().equals(clz)) {
            return clz.cast(this);
        }

        //walk up the parents until one of the requested class is found
        WNodeBase result = getParent();
        while(result != null && !result.getClass().equals(clz)) {
            result = result.getParent();
        }

        return clz.cast(result);
    }

    /**
     * Follows only the first child at each depth, so a matching node under a later sibling is
     * never found. It returns null when that chain ends first.
     */
    public <P extends WNode> P getFirstChildOfClass(Class<P> clz) {
        if (getChildCount() == 0) {
            return null;
        }

        WNode firstChild = (WNode)getChildAt(0);

        if (firstChild == null) {
            return null;
        }


        if (clzEqual(firstChild.getClass(), clz)) {
            return (P) firstChild;
        }

        return firstChild.getFirstChildOfClass(clz);
    }


    //will return the previous or next page of the same class of node
    //i.e. the doc level of 'page' parameter passed in.
    //if no doc is found, this will return null
    public Page getNextPrevPageForLevel(Page page, boolean next, Class<? extends WNode> levelClz) {
        if (page == null) {
            return null;
        }

        WNode levelNode = page.getParentOfClass(levelClz);
        if (levelNode == null) {
            return null;
        }

        Page result = null;
        // Level nodes with no page along their first-child chain are skipped, and the loop keeps
        // stepping until one has a page or the levels run out.
        while(true) {
            if (next) {
                levelNode = levelNode.getNextSiblingLevel();
            } else {
                levelNode = levelNode.getPreviousSiblingLevel();
            }
            if (levelNode != null) {
                //check for first page and continue if none found
                result = levelNode.getFirstChildOfClass(Page.class);
                if (result != null) {
                    break;
                }
            } else {
                break;
            }
        }

        return levelNode == null ? null : result;
    }

    /**
     * Collects Document nodes in breadth-first order but stops at the first Page met. Documents
     * reached after that point are not returned.
     */
    public ArrayList<Document> getDocuments() {
        ArrayList<Document> res = new ArrayList<>();
        Enumeration e = breadthFirstEnumeration();

        while(e.hasMoreElements()) {
            Object el = e.nextElement();
            if (el instanceof Document) {
                res.add((Document)el);
            }
            if (el instanceof Page) {
                return res;
            }
        }

        return res;
    }



    public IndexClass getIndexClass() {
        return indexClass;
    }

    public void setIndexClass(IndexClass indexClass) {
        this.indexClass = indexClass;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * A missing key yields "", so use isPropertyDefined to tell it apart from an empty value.
     */
    public String getProperty(String key) {
        if (properties.containsKey(key)) {
            return properties.get(key);
        }
        return "";
    }

    /**
     * Throws NullPointerException for a null value. Values are trimmed, so " a " is stored as "a".
     */
    public void setProperty(String key, String value) {

        if (value == null) {
            throw new NullPointerException("value cannot be null");
        }

        String newValue = value.trim();
        properties.put(key, newValue);
    }

    /**
     * Each entry goes through setProperty, so a null value throws partway, after the earlier
     * entries have already been stored.
     */
    public void addProperties(Map<String, String> properties) {
        for (String key : properties.keySet()) {
            setProperty(key, properties.get(key));
        }
    }

    public boolean isPropertyDefined(String key) {
        return properties.containsKey(key);
    }

    public void deleteProperty(String key) {
        properties.remove(key);
    }


    /**
     * Returns "" both for a missing field and for a holder whose value is null.
     */
    public String getFieldValue(Field field) {
        if (!getIdxFieldValues().containsKey(field)) {
            return "";
        }

        String value = getIdxFieldValues().get(field).getValue();
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Reuses an existing holder, so the list value, the description and the invalid flag survive.
     * A null value throws NullPointerException at trim.
     */
    public void setFieldValue(Field field, String value) {
        FieldValueHolder fh = getIdxFieldValues().get(field);
        if (fh == null) {
            fh = new FieldValueHolder();
        }

        fh.setValue(value.trim());
        getIdxFieldValues().put(field, fh);
    }

    /**
     * Returns the stored holder itself, so changes to it affect this node.
     */
    public FieldValueHolder getFieldValueHolder(Field field) {
        if (!getIdxFieldValues().containsKey(field)) {
            return null;
        }

        return getIdxFieldValues().get(field);
    }

    /**
     * A null item clears both the list value and the description to "".
     */
    public void setFieldListItemValue(Field field, IListItem value) {
        String v = value == null ? "" : value.getValue();
        String d =  value != null ? value.getDescription() : "";

        setFieldListItemValueAndDescription(field, v, d);
    }

    /**
     * Null arguments are stored as "", so the list getters return "" rather than null for these.
     */
    public void setFieldListItemValueAndDescription(Field field, String value, String descr) {
        FieldValueHolder fh = getIdxFieldValues().get(field);
        if (fh == null) {
            fh = new FieldValueHolder();
        }

        fh.setListValue(value == null ? "" : value);
        fh.setListDescr(descr == null ? "" : descr);

        getIdxFieldValues().put(field, fh);
    }


    public String getFieldListItemAsString(Field field) {
        FieldValueHolder fh = getIdxFieldValues().get(field);
        String result = "";
        if (fh != null) {
            result = Field.FieldListItem.getAsString(fh.getListValue(), fh.getListDescr());
        }

        return result;
    }

    public String getFieldListItemValue(Field field) {
        FieldValueHolder fh = getIdxFieldValues().get(field);
        return fh != null ? fh.getListValue() : "";
    }

    public String getFieldListItemDescr(Field field) {
        FieldValueHolder fh = getIdxFieldValues().get(field);
        return fh != null ? fh.getListDescr() : "";
    }

    public boolean isFieldMarkedInvalid(Field field) {
        return getIdxFieldValues().containsKey(field) && getIdxFieldValues().get(field).isMarkedInvalid();
    }

    /**
     * Creates a holder when none exists, so marking a field also adds an entry to idxFieldValues.
     */
    public void setFieldMarkedInvalid(Field field, boolean isInvalid) {
        FieldValueHolder fh = getIdxFieldValues().get(field);
        if (fh == null) {
            fh = new FieldValueHolder();
        }

        fh.setMarkedInvalid(isInvalid);
        getIdxFieldValues().put(field, fh);
    }

    /**
     * Returns true when every stored value is blank or equals its field default. For example,
     * default "0" with value "0" still counts as empty. The value is compared untrimmed.
     */
    public boolean idxFieldsEmpty() {
        for (Field f: getIdxFieldValues().keySet()) {
            String val = getFieldValue(f);
            if (val.trim().length() > 0) {
                if (!f.getDefaultValue().equals(val)) {
                    return false;
                }
            }
        }

        return true;
    }


    public Map<Field, FieldValueHolder> getIdxFieldValues() {
        return idxFieldValues;
    }

    public void setIdxFieldValues(Map<Field, FieldValueHolder> idxFieldValues) {
        this.idxFieldValues = idxFieldValues;
    }

    public boolean isIdxFieldValid(Field f) {
        return f.getType().isValid(getFieldValue(f), null);
    }

    public static boolean isIdxFieldValid(Field f, String value) {
        return f.getType().isValid(value, null);
    }

    public boolean isIdxFieldEmpty(Field f) {
        return isIdxFieldEmpty(f, getFieldValue(f));
    }

    /**
     * The field argument is not consulted. Null or whitespace-only counts as empty.
     */
    public static boolean isIdxFieldEmpty(Field f, String value) {
        return value == null || value.trim().length() <= 0;
    }

    public boolean isIdxFieldEmptyOrDefault(Field f) {
        boolean result = isIdxFieldEmpty(f);
        // An empty default is skipped, because a non-empty value cannot equal it.
        if (!result && f.getDefaultValue().length() > 0) {
            result = f.getDefaultValue().equals(getFieldValue(f));
        }
        return result;
    }

    public static boolean isIdxFieldEmptyOrDefault(Field f, String value) {
        boolean result = isIdxFieldEmpty(f, value);
        if (!result && f.getDefaultValue().length() > 0) {
            result = f.getDefaultValue().equals(value);
        }
        return result;
    }

    public boolean isAtLeastOneFieldEmptyOrInvalid() {
        return isAtLeastOneFieldEmptyOrInvalid(false);
    }

    /**
     * Returns false when indexingRequired is false, and true when no index class is set. Hidden
     * fields are skipped. With checkOptionalOnly, an optional field is checked only when it has a
     * value. Every other field must be non-empty, valid and not marked invalid.
     */
    public boolean isAtLeastOneFieldEmptyOrInvalid(boolean checkOptionalOnly) {
        if (!indexingRequired()) {
            return false;
        }

        if (getIndexClass() == null) {
            return true;
        }

        for (Field f: getIndexClass().getFields()) {
            if (f.isHidden()) {
                continue;
            }
            String value = getFieldValue(f);
            if (checkOptionalOnly && !f.isRequired()) {
                if (value.length() > 0) {
                    if (!f.isValid(value) || isFieldMarkedInvalid(f)) {
                        return true;
                    }
                }
            } else {
                if (value.length() == 0 || !f.isValid(value) || isFieldMarkedInvalid(f)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Assigns nothing and simply returns the current index class.
     */
    public IndexClass assignUniqueIndexClassOfFormTypeIfOne() {
        return getIndexClass();
    }

    public Batch getBatch() {
        return getParentOfClass(Batch.class);
    }

    public Job getJob() {
        return getParentOfClass(Job.class);
    }


    public String getName() {return getLevelName(getClass());}

    /**
     * Falls back to WNodeBase.toString when the level name is "WNode", as it is for a plain WNode
     * under the default callback.
     */
    @Override
    public String toString() {
        String name = getName();

        if (name.equals("WNode")) {
            return super.toString();
        }

        return name;
    }

    public void deleteAllPageFilesBelow() {
        Enumeration e = breadthFirstEnumeration();
        while(e.hasMoreElements()) {
            WNode n = (WNode)e.nextElement();
            if (n instanceof Page) {

            }
        }
    }

    public void delete() {
        deleteAllPageFilesBelow();
        removeFromParent();
    }

    /**
     * Position among the parent's children. A root node also returns 0, the same as a first child.
     */
    public int getNodeIndex() {
        WNodeBase parent = getParent();
        if (parent != null) {
            return parent.getIndex(this);
        }
        return 0;
    }


    /**
     * Pages come in breadth-first order, so pages at shallower depths come first.
     */
    public ArrayList<Page> getPages() {
        ArrayList<Page> res = new ArrayList<Page>();
        Enumeration e = breadthFirstEnumeration();

        while(e.hasMoreElements()) {
            Object el = e.nextElement();
            if (el instanceof Page) {
                res.add((Page)el);
            }
        }
        return res;
    }

    public int getPageCount() {
        int result = 0;
        Enumeration e = breadthFirstEnumeration();
        while(e.hasMoreElements()) {
            if (e.nextElement() instanceof Page) {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns false at this level, which makes isAtLeastOneFieldEmptyOrInvalid report false as
     * well.
     */
    public boolean indexingRequired() {
        return false;
    }

    @Override
    public WNode clone() {
        // idxFieldValues and properties get fresh maps, so edits on the clone leave the original
        // alone. Field keys are shared, and each holder is copied through its shallow clone.
        WNode result = (WNode)super.clone();

        result.idxFieldValues = new HashMap<>(idxFieldValues.size());
        for (Field key: idxFieldValues.keySet()) {
            FieldValueHolder fv = idxFieldValues.get(key).clone();
            result.idxFieldValues.put(key, fv);
        }

        result.properties = new HashMap<>(this.properties);

        return result;
    }

    /**
     * Clears the map in place. Clones made earlier own separate maps and keep their data.
     */
    public void clearIndexData() {
        idxFieldValues.clear();
        indexClass = null;
    }

    public WNode duplicate(boolean keepUser) throws Exception {
        throw new RuntimeException("WNode does not implement the duplicate method!");
    }

    public Serializable getTag(Object key) {
        return this.tags.get(key);
    }

    public void setTag(Object key, Serializable obj) {
        this.tags.put(key, obj);
    }


    @Override
    public void afterDeserialization(Map<String, UuidEntity> entitiesByUuid) {

    }

    /**
     * Per-field state. Every string starts as "", so getters return null only after a setter is
     * given null.
     */
    public static class FieldValueHolder implements Cloneable, Serializable {
        private static final long serialVersionUID = 2603728747648824147L;
        
        private String                  value         = "";
        private String                  listValue     = "";
        private String                  listDescr     = "";
        private boolean                 markedInvalid = false;
        private Map<Object, Serializable> tags        = new HashMap<>();

        public FieldValueHolder() {
        }

        public FieldValueHolder(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getListValue() {
            return listValue;
        }

        public void setListValue(String listValue) {
            this.listValue = listValue;
        }

        public String getListDescr() {
            return listDescr;
        }

        public void setListDescr(String listDescr) {
            this.listDescr = listDescr;
        }

        public boolean isMarkedInvalid() {
            return markedInvalid;
        }

        public void setMarkedInvalid(boolean markedInvalid) {
            this.markedInvalid = markedInvalid;
        }

        @Override
        public FieldValueHolder clone() {

            FieldValueHolder result = null;
            try {
                result = (FieldValueHolder) super.clone();
            } catch (CloneNotSupportedException e) {
                // Cannot happen because the class implements Cloneable. It is rethrown unchecked
                // so callers need no try block.
                throw new RuntimeException(e);
            }

            return result;
        }


        public Serializable getTag(Object key) {
            return this.tags.get(key);
        }

        public void setTag(Object key, Serializable obj) {
            this.tags.put(key, obj);
        }


    }

}
