/*
 * Models a capture job as a tree node whose children are batches, along with the settings used
 * when batches are built and filled: batch name prefix, whether documents sit inside folders, and
 * annotation and image options. In JSON, document and folder classes travel as uuid references,
 * and afterDeserialization resolves them into the live sets once every entity is known.
 * createBatch clones the job as a version-0 snapshot, hangs a uniquely named batch under it and
 * seeds a folder and a document. addPage files pages into this job's last batch, opening folders
 * and documents as its flags ask.
 */
package com.miriria.m.model;

import com.miriria.m.model.auth.User;
import com.miriria.m.model.index.BatchClass;
import com.miriria.m.model.index.DocumentClass;
import com.miriria.m.model.index.FolderClass;
import com.miriria.m.util.Serializer;
import com.owlike.genson.annotation.JsonProperty;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Job extends WNode implements VersionedEntity, IDeletable, Serializable
{
    private static final long serialVersionUID = 9080218448012080404L;

    @JsonProperty
    protected String name;

    @JsonProperty
    protected String description = "";

    private int instanceId = 0;

    protected String defaultBatchStatus = "";

    protected int defaultBatchPriority = 5;

    @JsonProperty
    protected String batchPrefix = "Batch ";

    @JsonProperty
    protected String batchNaming = "$CurrentDate $CurrentTime";

    //document settings
    @JsonProperty
    private boolean useFolderLevel = true;

    protected boolean memoryOnly = false;

    @JsonProperty
    protected boolean supportEDocs = true;

    protected boolean pdfsAsImages = true;

    protected boolean displayEDocsInBrowser = true;

    private boolean deleted = false;

    private boolean allowAnnotations = true;

    @JsonProperty
    protected float clrJpegQuality = 0.9f;

    /**
     * These sets hold the resolved class objects. In JSON they are represented by
     * documentClassRefs and folderClassRefs, which afterDeserialization turns back into entries
     * here.
     */
    protected Set<DocumentClass> documentClasses = new HashSet<>();

    protected Set<FolderClass> folderClasses = new HashSet<>();

    @JsonProperty
    protected BatchClass batchIndexClass = new BatchClass();

    @JsonProperty
    private User createdBy = null;

    @JsonProperty
    private Date createDate = new Date();

    @JsonProperty
    protected Date lastModified = new Date();

    protected boolean published = false;

    protected Date lastPublished = null;

    /**
     * These sets are serialized under the singular keys documentClassRef and folderClassRef. Each
     * Ref is looked up by its uuid after the whole graph has been read.
     */
    @JsonProperty("documentClassRef")
    public HashSet<Serializer.Ref> documentClassRefs = new HashSet<>();

    @JsonProperty("folderClassRef")
    public HashSet<Serializer.Ref> folderClassRefs = new HashSet<>();

    /**
     * Within this class, clone resets the version to 0 and backup keeps it; the setter is private.
     */
    @JsonProperty
    private int version = 0;

    /**
     * Points the default batch class back at this job. afterDeserialization repeats this because
     * deserialization can put a different BatchClass instance in the field.
     */
    public Job()
    {
        batchIndexClass.setJob(this);
    }

    @Override
    public void afterDeserialization(Map<String, UuidEntity> entitiesByUuid)
    {
        // The superclass hook runs first. With a null map nothing is resolved, and the
        // documentClasses and folderClasses sets are left unchanged.
        super.afterDeserialization(entitiesByUuid);
        if (entitiesByUuid != null)
        {
            if (this.batchIndexClass != null)
            {
                this.batchIndexClass.setJob(this);
            }

            if (documentClassRefs != null)
            {
                for (Serializer.Ref ref : documentClassRefs)
                {
                    // Entries are added to the existing set rather than replacing it. A uuid
                    // missing from the map makes get return null, and that null is added to the
                    // set.
                    getDocumentClasses().add((DocumentClass) entitiesByUuid.get(ref.uuid));
                }
            }

            if (folderClassRefs != null)
            {
                for (Serializer.Ref ref : folderClassRefs)
                {
                    getFolderClasses().add((FolderClass) entitiesByUuid.get(ref.uuid));
                }
            }
        }
    }

    public int getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceId(int instanceId)
    {
        this.instanceId = instanceId;
    }

    public Batch createBatch()
    {
        // clone leaves the snapshot at version 0 with an empty name, so the name is copied back
        // next.
        Job snapShot = this.clone();

        snapShot.name = this.name;

        Batch batch = new Batch();
        batch.setIndexClass(batchIndexClass);
        batch.setName(createUniqueBatchName());
        batch.setJobId(getId());

        batch.setOrigJobUuid(getUuid());

        // The batch is attached under the snapshot rather than under this job. Its name was
        // checked against this job's batches, and its job id and uuid still refer to this job.
        snapShot.add(batch);

        createDefaultEmptyNodes(batch);

        return batch;
    }

    public void deleteJob()
    {
    }

    /**
     * Seeds a batch with one empty document. The layout is Batch > Folder > Document when
     * useFolderLevel is set, and Batch > Document otherwise.
     */
    public void createDefaultEmptyNodes(Batch batch)
    {
        WNode parent;

        if (useFolderLevel)
        {
            parent = new Folder();
            batch.add(parent);
        }
        else
        {
            parent = batch;
        }

        parent.add(batch.createDocument());
    }

    /**
     * Tries prefix + 1, prefix + 2 and so on, returning the first candidate that matches no
     * existing batch name, ignoring case. Example: with prefix "Batch " and batches named "Batch
     * 1" and "batch 2", both candidates are rejected and "Batch 3" is returned.
     */
    public String createUniqueBatchName()
    {
        boolean ok = true;
        int i = 0;

        do
        {
            i++;
            String name = getBatchPrefix() + i;
            ok = true;
            for (Batch batch : getBatches())
            {
                if (batch.getName().equalsIgnoreCase(name))
                {
                    ok = false;
                }
            }

            if (ok)
            {
                return name;
            }
        }
        while (true);
    }

    /**
     * Increments the trailing run of digits, using the old digit count as a minimum width. The
     * lazy (.*?) leaves every trailing digit to group 2. "Batch 009" splits into "Batch " and
     * "009"; 9 becomes 10, and "%s%03d" gives "Batch 010". "Batch 99" gives "Batch 100", because
     * the width only pads. Input with no trailing digit throws RuntimeException. Digits beyond int
     * range make parseInt throw NumberFormatException.
     */
    public static String autoIncSuffix(String input)
    {
        Pattern p = Pattern.compile("^(.*?)(\\d+)$");
        Matcher m = p.matcher(input);

        if (m.matches())
        {
            String prefix = m.group(1);
            String number = m.group(2);

            int num = Integer.parseInt(number);
            num++;

            String format = "%s%0" + number.length() + "d";
            return String.format(format, prefix, num);
        }

        throw new RuntimeException("Invalid string pattern");
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Will recursively delete a directory and all of its contents even if not
     * empty
     *
     * @param file the directory to be deleted
     * @return true if the delete is successful
     */
    public static boolean deleteFile(File file)
    {
        // Contents are removed depth-first, so each directory is empty when its own delete runs.
        // Results for individual children are ignored; only the final delete decides the return
        // value. A plain file skips the loop.
        if (file.exists() && file.isDirectory())
        {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteFile(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }

        return file.delete();
    }

    public void setName(String name) throws RuntimeException
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public void setCreateDate(Date createDate)
    {
        this.createDate = createDate;
    }

    public int getDefaultBatchPriority()
    {
        return defaultBatchPriority;
    }

    public void setDefaultBatchPriority(int defaultBatchPriority)
    {
        this.defaultBatchPriority = defaultBatchPriority;
    }

    /**
     * Copies the children, in order, into a new list. Each child is cast to Batch, so any other
     * node type directly under a job throws ClassCastException.
     */
    public ArrayList<Batch> getBatches()
    {
        ArrayList<Batch> batches = new ArrayList<Batch>();
        for (int i = 0; i < getChildCount(); i++) {
            batches.add((Batch)getChildAt(i));
        }
        return batches;
    }

    public String getBatchNaming()
    {
        return batchNaming;
    }

    public void setBatchNaming(String batchNaming)
    {
        this.batchNaming = batchNaming;
    }

    public User getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(User createdBy)
    {
        this.createdBy = createdBy;
    }

    public String getBatchPrefix()
    {
        return batchPrefix;
    }

    public void setBatchPrefix(String batchPrefix)
    {
        this.batchPrefix = batchPrefix;
    }

    public Date getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(Date lastModified)
    {
        this.lastModified = lastModified;
    }

    public Date getLastPublished()
    {
        return lastPublished;
    }

    public void setLastPublished(Date lastPublished)
    {
        this.lastPublished = lastPublished;
    }

    public boolean isPublished()
    {
        return published;
    }

    public void setPublished(boolean published)
    {
        this.published = published;
    }

    public boolean isUseFolderLevel()
    {
        return useFolderLevel;
    }

    public void setUseFolderLevel(boolean useFolderLevel)
    {
        this.useFolderLevel = useFolderLevel;
    }

    public boolean isMemoryOnly()
    {
        return memoryOnly;
    }

    public void setMemoryOnly(boolean memoryOnly)
    {
        this.memoryOnly = memoryOnly;
    }

    public void setAllowAnnotations(boolean allowAnnotations)
    {
        this.allowAnnotations = allowAnnotations;
    }

    public boolean isAllowAnnotations()
    {
        return allowAnnotations;
    }

    public boolean isSupportEDocs()
    {
        return supportEDocs;
    }

    public void setSupportEDocs(boolean supportEDocs)
    {
        this.supportEDocs = supportEDocs;
    }

    private ArrayList<WNode> removeNodesAfter(WNode first)
    {
        if (first == null)
        {
            return null;
        }

        ArrayList<WNode> nodes = new ArrayList<WNode>();
        WNode parent = (WNode) first.getParent();

        for (int i = parent.getIndex(first); i < parent.getChildCount(); i++)
        {
            nodes.add((WNode)parent.getChildAt(i));
        }

        for (WNode node : nodes)
        {
            node.removeFromParent();
        }

        return nodes;
    }

    @Override
    public boolean indexingRequired() {
        return false;
    }

    @Override
    public boolean isDeleted()
    {
        return deleted;
    }

    @Override
    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public boolean addPage(Page page) {
        return addPage(page, false, false, true);
    }

    /**
     * Expects this job's last child to be a batch. If that batch has no document, one is created
     * and placed either under the last folder (created when absent) or directly under the batch,
     * depending on useFolderLevel. The result is !addPage: false once the page is added, true when
     * only the structure was prepared.
     */
    public boolean addPage(Page page, boolean addToNewDocument, boolean addToNewFolder, boolean addPage)
    {
        Batch batch = (Batch) this.getLastChild();
        Document lastDocument = batch.getLastDocument();

        if (lastDocument == null) {
            lastDocument = batch.createDocument();
            if (this.useFolderLevel) {
                Folder lastFolder = batch.getLastFolder();
                if (lastFolder == null) {
                    lastFolder = batch.createFolder();
                    batch.add(lastFolder);
                }
                lastFolder.add(lastDocument);
            }
            else {
                batch.add(lastDocument);
            }
        }

        // With folder level off, addToNewFolder is ignored. If addToNewDocument is also false,
        // control falls through to the plain add below.
        if (addToNewDocument || addToNewFolder) {
            if (addToNewFolder && this.useFolderLevel) {
                // A new folder and document are opened only when the last folder already holds
                // pages, so an empty folder is reused. Example: a last folder holding 3 pages
                // yields a new Folder whose new Document receives the page.
                if (batch.getLastFolder().getPageCount() > 0) {
                    Folder folder = batch.createFolder();
                    lastDocument = batch.createDocument();
                    batch.add(folder);
                    folder.add(lastDocument);
                }
                if (addPage) {
                    lastDocument.add(page);
                }
                return !addPage;
            }
            else if (addToNewDocument) {
                // The new document goes under the current document's parent, so it stays in the
                // same folder or batch.
                if (lastDocument.getPageCount() > 0) {
                    Document newDocument = batch.createDocument();
                    ((WNode) lastDocument.getParent()).add(newDocument);
                    lastDocument = newDocument;
                }
                if (addPage) {
                    lastDocument.add(page);
                }
                return !addPage;
            }
        }

        if (addPage) {
            lastDocument.add(page);
        }

        return !addPage;
    }

    /**
     * The clone starts at version 0 with an empty name; createBatch copies the name back onto its
     * snapshot.
     */
    @Override
    public Job clone() {
        Job that = (Job) super.clone();

        that.setVersion(0);
        that.name = "";

        return that;
    }

    /**
     * The copy keeps the version. It gets its own batch index class backup and new document and
     * folder class sets holding the same elements.
     */
    @Override
    public Job backup() {
        Job that = (Job) super.backup();
        that.setVersion(this.getVersion());

        that.batchIndexClass = this.batchIndexClass != null ? this.batchIndexClass.backup() : null;
        that.documentClasses = new HashSet<>(this.documentClasses);
        that.folderClasses = new HashSet<>(this.folderClasses);

        return that;
    }

    /**
     * Compares settings and metadata field by field; version, the ref sets and the child batches
     * are not compared. Each reference field is null-safe: two nulls match, one null does not.
     */
    public boolean equalsWithJob(Job obj) {
        if (obj == null) {
            return false;
        }
        if ((this.name == null) ? (obj.name != null) : !this.name.equals(obj.name)) {
            return false;
        }
        if ((this.description == null) ? (obj.description != null) : !this.description.equals(obj.description)) {
            return false;
        }
        if (this.instanceId != obj.instanceId) {
            return false;
        }
        if ((this.defaultBatchStatus == null) ? (obj.defaultBatchStatus != null) : !this.defaultBatchStatus.equals(obj.defaultBatchStatus)) {
            return false;
        }
        if (this.defaultBatchPriority != obj.defaultBatchPriority) {
            return false;
        }
        if ((this.batchPrefix == null) ? (obj.batchPrefix != null) : !this.batchPrefix.equals(obj.batchPrefix)) {
            return false;
        }
        if ((this.batchNaming == null) ? (obj.batchNaming != null) : !this.batchNaming.equals(obj.batchNaming)) {
            return false;
        }
        if (this.useFolderLevel != obj.useFolderLevel) {
            return false;
        }
        if (this.memoryOnly != obj.memoryOnly) {
            return false;
        }
        if (this.supportEDocs != obj.supportEDocs) {
            return false;
        }
        if (this.pdfsAsImages != obj.pdfsAsImages) {
            return false;
        }
        if (this.displayEDocsInBrowser != obj.displayEDocsInBrowser) {
            return false;
        }
        if (this.deleted != obj.deleted) {
            return false;
        }
        if (this.allowAnnotations != obj.allowAnnotations) {
            return false;
        }
        // Comparing bits makes two NaN values equal and 0.0f differ from -0.0f, unlike ==.
        if (Float.floatToIntBits(this.clrJpegQuality) != Float.floatToIntBits(obj.clrJpegQuality)) {
            return false;
        }
        if (this.documentClasses != obj.documentClasses && (this.documentClasses == null || !this.documentClasses.equals(obj.documentClasses))) {
            return false;
        }
        if (this.folderClasses != obj.folderClasses && (this.folderClasses == null || !this.folderClasses.equals(obj.folderClasses))) {
            return false;
        }
        // The batch class is compared with its own equalsWithIndexClass rather than equals.
        if (this.batchIndexClass != obj.batchIndexClass && (this.batchIndexClass == null || !this.batchIndexClass.equalsWithIndexClass(obj.batchIndexClass))) {
            return false;
        }
        if (this.createdBy != obj.createdBy && (this.createdBy == null || !this.createdBy.equals(obj.createdBy))) {
            return false;
        }
        if (this.createDate != obj.createDate && (this.createDate == null || !this.createDate.equals(obj.createDate))) {
            return false;
        }
        if (this.lastModified != obj.lastModified && (this.lastModified == null || !this.lastModified.equals(obj.lastModified))) {
            return false;
        }
        if (this.published != obj.published) {
            return false;
        }
        if (this.lastPublished != obj.lastPublished && (this.lastPublished == null || !this.lastPublished.equals(obj.lastPublished))) {
            return false;
        }
        return true;
    }

    /**
     * Walks each argument's subtree breadth-first, one argument after another. Results are not
     * deduplicated, so overlapping subtrees list a page twice, and no arguments yield an empty
     * list.
     */
    public static ArrayList<Page> getAllPagesBelow(WNode... nodes) {
        ArrayList<Page> pages = new ArrayList<>();

        for (WNode parent: nodes) {
            for (Enumeration children = parent.breadthFirstEnumeration(); children.hasMoreElements();) {
                WNode child = (WNode) children.nextElement();
                if (child instanceof Page) {
                    pages.add((Page) child);
                }
            }
        }
        return pages;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void beforeSerialization() {

    }

    public Set<DocumentClass> getDocumentClasses() {
        return documentClasses;
    }

    public void setDocumentClasses(Set<DocumentClass> documentClasses) {
        this.documentClasses = documentClasses;
    }

    public BatchClass getBatchIndexClass() {
        return batchIndexClass;
    }

    public void setBatchIndexClass(BatchClass batchIndexClass) {
        this.batchIndexClass = batchIndexClass;
    }

    public Set<FolderClass> getFolderClasses() {
        return folderClasses;
    }

    public void setFolderClasses(Set<FolderClass> folderClasses) {
        this.folderClasses = folderClasses;
    }

    /**
     * Returns the first child, whereas addPage works on the last; with several batches these
     * differ.
     */
    @Override
    public Batch getBatch() {
        return (getChildCount() == 0) ? null : (Batch) getFirstChild();
    }

    @Override
    public int getVersion() {
        return version;
    }

    private void setVersion(int version) {
        this.version = version;
    }
}
