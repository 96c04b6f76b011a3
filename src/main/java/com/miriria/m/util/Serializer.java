/*
 * Converts model object graphs to and from indented JSON with Genson and runs lifecycle hooks
 * around each conversion. Writing first walks the graph with an ObjectScanner and calls
 * beforeSerialization on every ISerializableAware object it finds. It then serializes only fields
 * annotated with JsonProperty. Reading parses by fields, scans the result, indexes UuidEntity
 * objects by uuid and calls afterDeserialization twice on each aware object, first with null and
 * then with that index. Dates travel as TIMESTAMP-encoded strings in both directions.
 */
package com.miriria.m.util;

import com.miriria.m.model.AuthInfo;
import com.miriria.m.model.Batch;
import com.miriria.m.model.ISerializableAware;
import com.miriria.m.model.Job;
import com.miriria.m.model.UuidEntity;
import com.miriria.m.model.index.DocumentClass;
import com.miriria.m.model.index.FieldType;
import com.miriria.m.model.index.FolderClass;
import com.miriria.m.model.meta.ObjectPicker;
import com.miriria.m.model.meta.ObjectScanner;
import com.owlike.genson.Context;
import com.owlike.genson.Converter;
import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.annotation.JsonProperty;
import com.owlike.genson.reflect.BeanProperty;
import com.owlike.genson.reflect.RuntimePropertyFilter;
import com.owlike.genson.stream.ObjectReader;
import com.owlike.genson.stream.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses Genson to perform serialization and deserialization.
 */
public class Serializer {

    static String TAG = "Serializer";

    /**
     * Writer instance that reads fields directly rather than getters and omits null values. The
     * runtime filter below keeps only fields that carry a JsonProperty annotation, so an
     * unannotated field never appears in output.
     */
    static Genson gensonSerializer = new GensonBuilder()
            .withConverter(createDateConverter(), Date.class)
            .useMethods(false)
            .useFields(true)
            .useRuntimePropertyFilter(new RuntimePropertyFilter() {
                @Override
                public boolean shouldInclude(BeanProperty beanProperty, Context context) {
                    // A property with no JsonProperty annotation returns false here and is
                    // dropped, whatever its visibility.
                    JsonProperty annotation = beanProperty.getAnnotation(JsonProperty.class);
                    return annotation != null;
                }
            })
            .useIndentation(true)
            .setSkipNull(true)
            .create();

    /**
     * Reader instance with the same date converter and field access but no annotation filter, so
     * incoming JSON keys are matched against fields whether or not they are annotated.
     */
    static Genson gensonDeserializer = new GensonBuilder()
            .withConverter(createDateConverter(), Date.class)
            .useMethods(false)
            .useFields(true)
            .useIndentation(true)
            .setSkipNull(true)
            .create();

    /**
     * Both Genson instances use this converter, so a Date written by one is read back by the
     * other. Each Date is stored as a JSON string encoded by DataTypeUtil with the TIMESTAMP data
     * type, and decoding casts the result back to Date.
     */
    static Converter<Date> createDateConverter(){
        return new Converter<Date>() {
            @Override
            public void serialize(Date date, ObjectWriter objectWriter, Context context) throws Exception {
                objectWriter.writeString(DataTypeUtil.encodeFieldDataType(date, FieldType.FieldDataType.TIMESTAMP));
            }

            @Override
            public Date deserialize(ObjectReader objectReader, Context context) throws Exception {
                return (Date) DataTypeUtil.decodeFieldDataType(objectReader.valueAsString(), FieldType.FieldDataType.TIMESTAMP);
            }
        };
    }


    /**
     * Column names written under the JSON key column; the default is an immutable empty list, so
     * callers must assign a new list rather than add to it.
     */
    public static class TableColumns implements Serializable {

        @JsonProperty("column")
        public List<String> columns = Collections.emptyList();
    }

    public static class Ref implements Serializable {

        private static final long serialVersionUID = 3676978698209087638L;

        @JsonProperty
        public String uuid;

        @JsonProperty
        public String name;
    }

    public static class FilterFieldRef extends Ref {

        @JsonProperty
        public String column;
    }

    public static class Property implements Serializable {

        public Property(){

        }

        public Property(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @JsonProperty
        public String name;

        @JsonProperty
        public String value;
    }

    public static class FieldValue implements Serializable {

        @JsonProperty
        public String fieldName;

        @JsonProperty
        public String value;

        @JsonProperty
        public String listValue;

        @JsonProperty
        public String listDescription;
    }

    /**
     * Root document type holding a version, authentication info and lists of folder classes,
     * document classes, field types, batches and jobs, each list written under a singular JSON key
     * such as folderClass.
     */
    public static class MiriRia implements Serializable {

        @JsonProperty
        public String version;

        @JsonProperty
        public AuthInfo authInfo;

        @JsonProperty("folderClass")
        public List<FolderClass> folderClasses;

        @JsonProperty("documentClass")
        public List<DocumentClass> documentClasses;

        @JsonProperty("fieldType")
        public List<FieldType> fieldTypes;

        @JsonProperty("batch")
        public List<Batch> batches;

        @JsonProperty("job")
        public List<Job> jobs;

    }

    /**
     * Every ISerializableAware object the scanner reaches gets beforeSerialization before anything
     * is written, so hooks can prepare their fields; the graph is then written with the filtering
     * serializer.
     */
    public static String serialize(Object object) {

        // create an object scanner and notify all serialization-aware objects
        ObjectPicker objectPicker = new ObjectPicker() {
            @Override
            public boolean pickObject(Object object) {
                return object instanceof ISerializableAware;
            }
        };

        ObjectScanner scanner = new ObjectScanner(object, objectPicker);
        scanner.scan();
        for (Object pickedObj : scanner.getPickedObjects()) {
            ((ISerializableAware)pickedObj).beforeSerialization();
        }

        //serialize
        return gensonSerializer.serialize(object);
    }

    /**
     * Encodes the string as UTF-8 and delegates to the stream overload; any failure, including one
     * raised by a hook, is rethrown wrapped in an unchecked RuntimeException.
     */
    public static <T> T deserialize(String jsonStr, Class<T> clazz) {
        try {
            return deserialize(new ByteArrayInputStream(jsonStr.getBytes("utf8")), clazz);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Instance method, unlike the others: maps each UuidEntity's uuid to the entity; if two share
     * a uuid, the one met later in the scan replaces the earlier.
     */
    public Map<String, UuidEntity> getUuidEntities(Object object) {

        // create an object scanner and collect all uuid entities
        ObjectPicker objectPicker = new ObjectPicker() {
            @Override
            public boolean pickObject(Object object) {
               return object instanceof UuidEntity;
            }
        };

        ObjectScanner scanner = new ObjectScanner(object, objectPicker);
        scanner.scan();

        Collection<Object> pickedObjects = scanner.getPickedObjects();

        Map<String, UuidEntity> targetMap = new HashMap<>();
        for (Object pickedObj : pickedObjects) {
            targetMap.put(((UuidEntity)pickedObj).getUuid(), (UuidEntity)pickedObj);
        }

        return targetMap;
    }

    /**
     * Parses first, then restores state the JSON does not hold. Aware objects and uuid entities
     * are picked in one scan.
     */
    public static <T> T deserialize(InputStream inStream, Class<T> clazz) {


        // Each logged figure below is milliseconds elapsed since this point, not the length of
        // that single step.
        long adStart = System.currentTimeMillis();

        T object = gensonDeserializer.deserialize(inStream, clazz);
        ILog.d(TAG,String.format("deserialization step-a for %s in %d", clazz.getSimpleName(), System.currentTimeMillis() - adStart));

        // create an object scanner and restore all un-serializable attributes
        ObjectPicker objectPicker = new ObjectPicker() {
            @Override
            public boolean pickObject(Object object) {
                return (object instanceof ISerializableAware) || (object instanceof UuidEntity);
            }
        };


        ObjectScanner scanner = new ObjectScanner(object, objectPicker);
        scanner.scan();



        ILog.d(TAG,String.format("deserialization step-b for %s in %d", clazz.getSimpleName(), System.currentTimeMillis() - adStart));

        Map<String, UuidEntity> targetMap = new HashMap<>();
        List<ISerializableAware> serializableObjs = new ArrayList<>();
        for (Object pickedObj : scanner.getPickedObjects()) {
            if (pickedObj instanceof UuidEntity){
                    targetMap.put(((UuidEntity)pickedObj).getUuid(), (UuidEntity)pickedObj);
            }
            if (pickedObj instanceof ISerializableAware){
                serializableObjs.add((ISerializableAware)pickedObj);
            }
        }


        ILog.d(TAG,String.format("deserialization step-c for %s in %d", clazz.getSimpleName(), System.currentTimeMillis() - adStart));

        //first we perform simple post-act
        for (ISerializableAware pickedObj : serializableObjs) {
            // First pass with a null map, so every object does its standalone restore before any
            // of them looks up other entities.
            pickedObj.afterDeserialization(null);
        }

        // then post-act with the entity-map
        for (ISerializableAware pickedObj : serializableObjs) {
            // Second pass with the complete uuid map of the whole graph, so a reference resolves
            // to any entity regardless of scan order.
            pickedObj.afterDeserialization(targetMap);
        }

        ILog.d(TAG,String.format("deserialization step-d for %s in %d", clazz.getSimpleName(), System.currentTimeMillis() - adStart));

        return object;
    }


    /**
     * The finally block closes the stream through SafeMethods, which ignores null and swallows
     * close errors, so only open or parse failures reach the caller.
     */
    public static <T> T deserialize(File file, Class<T> clazz) throws IOException {
        InputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return deserialize(fis, clazz);
        } finally {
            SafeMethods.close(fis);
        }
    }

}
