package com.miriria.m.model;

import com.miriria.m.model.auth.User;
import com.miriria.m.model.index.IndexClass;
import com.miriria.m.model.workflow.WFProcess;
import com.miriria.m.util.FileUtils;
import com.miriria.m.util.ILog;
import com.miriria.m.util.ObjUtils;
import com.owlike.genson.annotation.JsonProperty;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Root node of a batch tree below its Job. Its children are expected to be all Folders or all
 * Documents: getFolderCount looks only at the first child, and getFolders casts every child to
 * Folder. The batch is persisted by serializing its owning Job into SER_FILE, not by serializing
 * itself.
 */
public class Batch extends WNode implements Unique, IDeletable, Serializable {

	private static final long serialVersionUID = 8846126262937957428L;

	// files...
	/** transit file used when batch is transitioning (uploading or downloading) **/
	public static final String TRANSIT_FILE = "___transit";
	/**
	 * logical files whose existence indicates the state of the batch. These files
	 * need to be kept in sync with the Batch state variable
	 **/
	public static final String UPLOADING_FILE = "___uploading";

	/**
	 * a file that when a batch folder found on the filesystem during startup, will
	 * cause the Batch to be permanently deleted and resources reclaimed.
	 **/
	public static final String DELETED_FILE = "___delete";
	
	/** serialization filename **/
	public static final String SER_FILE = "batch.dat";

	private int jobId;

	@JsonProperty("document")
	protected List<Document> documents;

	@JsonProperty("folder")
	protected List<Folder> folders;

	@JsonProperty("jobName")
	protected String jobName;

	@JsonProperty("jobUuid")
	protected String origJobUuid;

	protected WFProcess process;

	private boolean scanInProgress;
	/** Sequence used to generate the page file names, a seqential counter **/
	private int pageFileNameSeq = 0;
	/** Description entered by the user **/
	private String description = "";
	/** The status of a batch is simply a string label **/
	protected String status = "";
	/** Informational notes attached to the batch **/
	protected String notes = "";
	/**
	 * Whether a batch has been deleted (secondary state). better to do this one
	 * than a parent state, bcos a parent still needs to point to it.
	 **/
	protected boolean deleted = false;
	/**
	 * Whether the batch is private -- means not to be uploaded onto the server.
	 **/
	protected boolean privat = false;
	/** Name of the batch that will be displayed on the GUI **/
	@JsonProperty("name")
	protected String name = "";

	protected int priority = 0;
	private User createdBy = null;
	
	@JsonProperty("createDate")
	private Date createDate = new Date();
	

	private long savedVersion = 0;
	/** DTXN upload thread Id that was given to the batch **/
	protected int dtxnUploadId = 0;
	/** whether this batch was uploaded as a test batch **/
	protected boolean test = false;
	/**
	 * the ID of the batch that was a test batch that was converted into a real
	 * batch
	 **/
	protected int origBatchId = 0;
	/** used to track the current imprinter index to use **/
	protected int imprinterIndex = 1;
	protected String lastScannerName = "";
	private boolean newBatch = true;
	/** this variable is kept in sync with the existence of the batch folder. **/
	private transient File batchFolder;
	/** states if the batch folder is known to exist or not. **/
	private transient boolean batchFolderExists = false;

	public Batch() {
	}

	@Override
	public void beforeSerialization() {
        super.beforeSerialization();
		// With no children, folders and documents keep whatever they held before. Only one of the
		// two lists is rebuilt, chosen by the job's folder-level setting. getJob() must be
		// non-null here.
		if (getChildren().size() > 0) {
			// equalize
			// children is arraylist
			if (getJob().isUseFolderLevel()) {
				folders = new ArrayList<Folder>();
				folders.addAll(this.getChildren());
			} else {
				documents = new ArrayList<Document>();
				documents.addAll(this.getChildren());
			}
		}

		jobName = getJob().getName();
	}

	public String getOrigJobUuid() {
		return origJobUuid;
	}

	public void setOrigJobUuid(String jobUuid) {
		this.origJobUuid = jobUuid;
	}

	public WFProcess getProcess() {
		return process;
	}

	public void setProcess(WFProcess process) {
		this.process = process;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
	}

	/**
	 * Always returns null; callers must handle that.
	 */
	public PropertyChangeListener[] getHierarchyPropertyChangeListeners() {
		return null;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	/**
	 * @return the dtxnUploadId
	 */
	public int getDtxnUploadId() {
		return dtxnUploadId;
	}

	/**
	 * @param dtxnUploadId
	 *            the dtxnUploadId to set
	 */
	public void setDtxnUploadId(int dtxnUploadId) {
		this.dtxnUploadId = dtxnUploadId;
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority
	 *            the priority to set
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	public boolean indexingRequired() {
		// May change state: if no index class is set yet, the job's batch index class is assigned
		// before the check.
		assignUniqueIndexClassOfFormTypeIfOne();
		IndexClass idxClass = getIndexClass();
		return (idxClass != null && idxClass.getNonHiddenFieldCount() > 0);
	}

	/**
	 * Assign a the unique IndexClass of a FormType if only one. otherwise does
	 * nothing.
	 * 
	 * @return the assigned IndexClass
	 */
	@Override
	public IndexClass assignUniqueIndexClassOfFormTypeIfOne() {
		// performs the initial assigning of the batch index class based on job
		if (getIndexClass() == null && getJob() != null) {
			setIndexClass(getJob().getBatchIndexClass());
		}
		return getIndexClass();
	}

	/**
	 * walks through the entire tree, and finds all those objects for which an
	 * unique IndexClass of a FormType can be assigned
	 */
	public void assignUniqueIndexClasses() {
		assignUniqueIndexClassOfFormTypeIfOne();
		for (Folder folder : getFolders()) {
			folder.assignUniqueIndexClassOfFormTypeIfOne();
		}
		for (Document doc : getDocuments()) {
			doc.assignUniqueIndexClassOfFormTypeIfOne();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * @return the createdBy
	 */
	public User getCreatedBy() {
		return createdBy;
	}

	/**
	 * @param createdBy
	 *            the createdBy to set
	 */
	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	/**
	 * @return the createDate
	 */
	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * @param createDate
	 *            the createDate to set
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	/**
	 * @return the test
	 */
	public boolean isTest() {
		return test;
	}

	/**
	 * @param test
	 *            the test to set
	 */
	public void setTest(boolean test) {
		this.test = test;
	}

	/**
	 * @return the origBatchId
	 */
	public int getOrigBatchId() {
		return origBatchId;
	}

	/**
	 * @param origBatchId
	 *            the origBatchId to set
	 */
	public void setOrigBatchId(int origBatchId) {
		this.origBatchId = origBatchId;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the notes
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * @param notes
	 *            the notes to set
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
  	 * @return the savedVersion
	 */
	public long getSavedVersion() {
		return savedVersion;
	}

	/**
	 * @param savedVersion
	 *            the savedVersion to set
	 */
	public void setSavedVersion(long savedVersion) {
		this.savedVersion = savedVersion;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * HTML label text. It walks the entire tree on every call.
	 */
	@Override
	public String toString() {

		int pageCount = 0;
		int docCount = 0;
		Enumeration docs = this.breadthFirstEnumeration();
		while (docs.hasMoreElements()) {
			Object ob = docs.nextElement();
			if (ob instanceof Page) {
				pageCount++;
			} else if (ob instanceof Document) {
				docCount++;
			}
		}
		String stats = "<font color=green>(<b>" + pageCount + "</b> pages in <b>" + docCount + "</b> documents)</font>";
		String result = "<html><b>" + name + "</b>" + (isPrivat() ? "<font color=maroon> - private</font>" : "")
				+ "<br> " + stats
				+ ((scanInProgress) ? " <font size=7pt color=gray><i>scanning...</font>" : "") + "</html>";
		return result;
	}

	public boolean isScanInProgress() {
		return scanInProgress;
	}

	public void setScanInProgress(boolean scanInProgress) {
		this.scanInProgress = scanInProgress;
	}

	public Document createDocument() {
		return new Document();
	}

	public Folder createFolder() {
		return new Folder();
	}

	/**
	 * The count depends on breadth-first order: all Documents at shallower levels are visited
	 * before any Page. The loop stops at the first Page.
	 */
	public int getDocCount() {// TODO this is not wholly accurate.
		// count Documents in the batch, before pages start appearing
		Enumeration docs = this.breadthFirstEnumeration();
		int docCount = 0;
		while (docs.hasMoreElements()) {
			Object ob = docs.nextElement();

			if (ob instanceof Document) {
				docCount++;
			}

			if (ob instanceof Page) {
				break; // stop once we reach the first page.
			}

		}
		return docCount;

	}

	/**
	 * Counts all children as folders when the first child is a Folder.
	 */
	public int getFolderCount() {
		// retrieve a count of the folders
		// if first child is a folder, then return children
		if (getChildCount() != 0) {
			if (getFirstChild() instanceof Folder) {
				return getChildCount();
			}
		}

		return 0;
	}

	public List<Folder> getFolders() {
		List<Folder> folds = new ArrayList<Folder>();
		if (getFolderCount() > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				folds.add((Folder) getChildAt(i));
			}
		}
		return folds;

	}

	/**
	 * Last Document in breadth-first order, or null when there is none.
	 */
	public Document getLastDocument() {
		// return the last doc found in the batch
		Enumeration docs = this.breadthFirstEnumeration();
		Document d = null;
		while (docs.hasMoreElements()) {
			Object ob = docs.nextElement();
			if (ob instanceof Document) {
				d = (Document) ob;
			}
		}
		return d;

	}

	public Folder getLastFolder() {
		// return the last folder found in the batch
		Enumeration docs = this.breadthFirstEnumeration();
		Folder f = null;
		while (docs.hasMoreElements()) {
			Object ob = docs.nextElement();
			if (ob instanceof Folder) {
				f = (Folder) ob;
			}
		}
		return f;
	}

	public boolean hasAtLeastOnePage() {
		// does this batch contain at least one page?

		Enumeration docs = this.breadthFirstEnumeration();
		boolean hasPage = false;
		while (docs.hasMoreElements()) {
			Object ob = docs.nextElement();
			if (ob instanceof Page) {
				hasPage = true;
				break;
			}
		}
		return hasPage;
	}

	/**
	 * Zero-based position of pg among pages in breadth-first order. Returns -1 when the batch
	 * holds no pages.
	 */
	public int getPageIndex(Page pg) {
		Enumeration pages = this.breadthFirstEnumeration();
		int ix = -1;
		while (pages.hasMoreElements()) {
			Object ob = pages.nextElement();
			if (ob instanceof Page) {
				ix++;
				if (ob.equals(pg)) {
					break;
				}
			}
		}
		return ix;
	}

	/**
	 * Returns null when i is negative or is not less than the page count.
	 */
	public Page getPageFromIndex(int i) {
		Enumeration pages = this.breadthFirstEnumeration();
		Page p = null;
		while (pages.hasMoreElements()) {
			Object ob = pages.nextElement();
			if (ob instanceof Page) {
				if (i == 0) {
					p = (Page) ob;
					break;
				}
				i--;
			}
		}
		return p;
	}

	int getPageFileNameSeq() {
		return pageFileNameSeq;
	}

	void setPageFileNameSeq(int pageFileNameSeq) {
		this.pageFileNameSeq = pageFileNameSeq;
	}

	// generate the next page file name
	public String getNextPageFileName() {
		pageFileNameSeq++;
		return Integer.toString(pageFileNameSeq);
	}

	/**
	 * Perform pre-deletion housekeeping before object deletion.
	 * Only creates the delete marker file, without removing any files.
	 */
	public void prepareForDelete() {
		try {
			new File(getBatchFolder(), DELETED_FILE).createNewFile();
		} catch (Exception e) {
			ILog.e("failed to created DELETED file in batch folder", e);
		}
	}

	/**
	 * deletes all files of the pages and the batch folder.
	 */
	@Override
	public void delete() {
		File bfolder = getBatchFolder();
		try {
			new File(bfolder, DELETED_FILE).createNewFile();
		} catch (Exception e) {
			ILog.e("failed to created DELETED file in batch folder", e);
		}

		// delete all pages underneath the batch BEFORE modifying anything in this batch
		Enumeration pages = this.breadthFirstEnumeration();
		while (pages.hasMoreElements()) {
			WNode ob = (WNode) pages.nextElement();
			if (ob instanceof Page) {
				((Page) ob).deleteAllFiles();
			}
		}
		if (bfolder != null && bfolder.exists()) {
			File batchFile = new File(bfolder, SER_FILE);
			
			batchFile.delete();
			new File(bfolder, UPLOADING_FILE).delete();
			new File(bfolder, TRANSIT_FILE).delete();

			new File(bfolder, DELETED_FILE).delete();

			// delete lock files within folder
			File lockFiles[] = bfolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return (name.endsWith(".lock"));
				}
			});
			for (File lFile : lockFiles) {
				lFile.delete();
			}
			
			bfolder.delete();
			
		}
	}

	/**
	 * Lazily builds batchesDir/uuid and creates it on the first call. This needs
	 * BatchPersistConst.init to have run whenever no folder has been set yet. Once the flag is
	 * set, later calls skip the existence check, so a folder removed afterwards is not recreated
	 * until resetBatchFolder is called.
	 */
	public File getBatchFolder() {
		// lazy init so that code does not actually depend on folders created on the server.
		if (!batchFolderExists) {
			if(batchFolder==null)
				batchFolder = new File(BatchPersistConst.getBatchesDir(), getUuid());
			if (!batchFolder.exists()) {
				batchFolder.mkdirs();
			}
			batchFolderExists=true;
		}
		return batchFolder;

	}

	/**
	 * Creates the directory if needed. batchFolderExists is left as it is; if it is false, the
	 * next getBatchFolder call keeps this folder and checks it again.
	 */
	public void setBatchFolder(String loc) {
		File f = new File(loc);
		if (!f.exists()) {
			f.mkdirs();
		}
		this.batchFolder = f;
	}
	/**
	 * "resets" the batch folder corresponding to this batch. The next call to
	 * getBatchFolder() will determine a new batch folder location.
	 */
	public void resetBatchFolder() {
		this.batchFolder = null;
		this.batchFolderExists=false;
	}

	/**
	 * Writes the whole owning Job. Any failure is rethrown unchecked.
	 */
	public void saveToLocalFile() {
		File batchFolder = getBatchFolder();
		if (!batchFolder.exists())
			batchFolder.mkdirs();

		try {
			// the owning Job is serialized, not the Batch itself
			ObjUtils.objToSer(getJob(), new File(batchFolder, SER_FILE));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null when SER_FILE is missing. The folder is assigned without creating it or setting
	 * batchFolderExists, so the next getBatchFolder call checks that it exists.
	 */
	public static Batch loadFromLocalFolder(File batchFolder) throws IOException, ClassNotFoundException {
		File ser = new File(batchFolder, SER_FILE);
		if (!ser.exists()) {
			ILog.e("Folder " + batchFolder + " does not contain file " + SER_FILE);
			return null; // folder does not even containt 
		}
		
		// the serialized file holds the Job, the batch is its first child
		Job jobtmp = ObjUtils.objFromSer(ser, Job.class);
		Batch batch = (Batch) jobtmp.getFirstChild();
		batch.batchFolder = batchFolder;
		
		for (Page p:batch.getPages()) {
		}
		return batch;
	}

	/**
	 * Fast path: if the folder lies inside spoolDir (or no spool dir is given), its name has the
	 * UUID shape (36 characters with '-' at index 8), and SER_FILE's text contains that name, the
	 * whole directory is removed recursively. Otherwise the batch is loaded and deleted through
	 * delete(). If that throws, SER_FILE is removed and a recursive delete is tried only for an
	 * enclosed folder.
	 */
	public static void deleteFromLocalFolder(File batchFolder, File spoolDir) throws IOException {

		boolean enclosed = spoolDir==null || FileUtils.isSubDirectory(spoolDir, batchFolder);
		String dirName = batchFolder.getName();
		// if proper folder and folder contains batch's uuid.
		if (enclosed && dirName.length() == 36 && dirName.charAt(8) == '-'
				&& FileUtils.readFromFile(new File(batchFolder, SER_FILE)).contains(dirName)) {
			FileUtils.deleteDir(batchFolder);
			return;
		}
		
		
		try {

			
			Batch batch = loadFromLocalFolder(batchFolder);
			if (batch!=null)
				batch.delete();
		} catch (Exception e) {
			ILog.e("Failed to delete batch. Will try to delete the folder recursively again", e);
			new File(batchFolder, SER_FILE).delete();
			if (enclosed) {
				try {
					// throws NullPointerException if the folder is less than 4 levels deep
					batchFolder.getParentFile().getParentFile().getParentFile();
					ILog.e("Deleting the whole sub-directory of the batch: " + batchFolder);
					FileUtils.deleteDir(batchFolder);
				} catch (NullPointerException e3) {
					ILog.i("Aborted recursive delete of batch folder because it is less than 4 levels deep in the filesystem.");
				}
			}
		}
		if (new File(batchFolder, SER_FILE).exists()) {
			throw new RuntimeException("Failed to delete batch file: " + new File(batchFolder, SER_FILE));
		}
	}

	/**
	 * uploading=true creates the transit marker if it is absent. false removes it, fails with an
	 * IOException if it persists, and then clears each page's upload intermediate files. This
	 * reads the batchFolder field directly, so the folder must already be resolved.
	 */
	public void moveTo(boolean uploading) throws IOException {
			File transFile = new File(batchFolder, TRANSIT_FILE);
			if (uploading) {
				if (!transFile.exists()) {
					transFile.createNewFile();
				}
			} else {
				transFile.delete();
				if (transFile.exists()) {
					throw new IOException("cannot delete transit file");
				}
				for (Page p : getPages()) {
					p.deleteUploadIntermediateFiles();
				}
			}
	}

	public void deleteFromLocalFolder() throws IOException {
		deleteFromLocalFolder(batchFolder, BatchPersistConst.getSpoolDir());
	}

	/**
	 * Test batches cannot be split. Every node in set must be one of this batch's folders or
	 * documents, otherwise nothing changes and an exception is thrown. The result is a clone of
	 * this batch with a fresh create date.
	 */
	public Batch split(Collection<WNode> set) {
		if (isTest()) {
			throw new RuntimeException("Cannot split a test batch");
		}

		// 1st check consistency of parameter
		Set<WNode> foreign = new HashSet<WNode>(set);
		for (Folder f: getFolders()) {
			foreign.remove(f);
		}
		for (Document d: getDocuments()) {
			foreign.remove(d);
		}


		if (!foreign.isEmpty())
			throw new RuntimeException("Can only split a batch on folder and documents.");

		Set<WNode> selected = new HashSet<WNode>(set);
		// main code
		Batch newBatch = (Batch) this.clone();
		newBatch.setCreateDate(new java.util.Date(System.currentTimeMillis()));
		// this is the first or second split. the original batch id will be filled
		// with the current id.
		if (newBatch.getOrigBatchId() == 0) {
			newBatch.setOrigBatchId(this.getId());
		}

		if (this.getFolderCount() > 0) {
			HashSet<Folder> examinedFolders = new HashSet<Folder>();
			for (WNode w : selected) {
				examinedFolders.add(w.getParentOfClass(Folder.class));
			}

			for (Folder f : examinedFolders) {
				// A selected folder is moved whole when all of its documents are selected or it
				// has no children. Otherwise a clone of the folder receives only the selected
				// documents, and the unselected ones stay behind.
				if (selected.contains(f) && (selected.containsAll(f.getDocuments()) || f.getChildCount() == 0)) {
					// dont clone, just move the folder into the new batch
					newBatch.add(f);
				} else {
					// clone the folder and move only the selected documents
					Folder nf = (Folder) f.clone();
					for (Document doc : f.getDocuments()) {
						if (selected.contains(doc))
							nf.add(doc);
					}
					newBatch.add(nf);
				}
			}
		} else {
			// here, we have a list of documents not connected to folder.
			for (Document d : getDocuments()) {
				if (selected.contains(d)) {
					newBatch.add(d);
				}
			}
		}
		return newBatch;

	}

	/**
	 * Returns the first node in depth-first order that has an empty or invalid field. Returns null
	 * when every node is complete.
	 */
	public WNode getNextNodeToIndex() {
		Enumeration pp = this.depthFirstEnumeration();

		while (pp.hasMoreElements()) {
			WNode ob = (WNode) pp.nextElement();
			if (ob.isAtLeastOneFieldEmptyOrInvalid(true)) {
				return ob;
			}
		}

		// if we got here, then return null - we assume all pages and folders/docs are
		// either marked or have their fields filled.
		return null;
	}
	
	/**
	 * Get an unique image prefix that is unique in batch file folder.
	 * 
	 * @return a unique prefix using an integer id, determined from existing files
	 *         in folder.
	 */
	public String getNextUniqueImagePrefix() {
		List<Integer> existingIds = new ArrayList<Integer>();
		String[] fileList = batchFolder.list();
		for (String fileName: fileList ) {
			int dotIx = fileName.indexOf('.');
			if(dotIx > 0) {
				String prefix = fileName.substring(0, dotIx);
				try {
					int id = Integer.parseInt(prefix);
					existingIds.add(id);
				} catch (Exception e) {
					// just continue
				}
			}
		}
		String newPrefix;
		if(existingIds.size()>0) {
			Collections.sort(existingIds);
			Integer maxPrefixId = existingIds.get(existingIds.size()-1);
			newPrefix = Integer.toString(maxPrefixId+1);
		} else {
			newPrefix = "1";
		}
		return newPrefix;
	}

	/**
	 * Unchecked, so callers are not forced to declare it.
	 */
	public static class FailedToMoveBatchException extends RuntimeException {
		public FailedToMoveBatchException(String message) {
			super(message);
		}

		public FailedToMoveBatchException() {
			super();
		}
	}

	/**
	 * @return the privat
	 */
	public boolean isPrivat() {
		return privat;
	}

	/**
	 * @param privat
	 *            the privat to set
	 */
	public void setPrivat(boolean privat) {
		this.privat = privat;
	}

	/**
	 * @return the imprinterIndex
	 */
	public int getImprinterIndex() {
		return imprinterIndex;
	}

	/**
	 * @param imprinterIndex
	 *            the imprinterIndex to set
	 */
	public void setImprinterIndex(int imprinterIndex) {
		this.imprinterIndex = imprinterIndex;
	}

	/**
	 * @return the lastScannerName
	 */
	public String getLastScannerName() {
		return lastScannerName;
	}

	/**
	 * @param lastScannerName
	 *            the lastScannerName to set
	 */
	public void setLastScannerName(String lastScannerName) {
		this.lastScannerName = lastScannerName;
	}

	public boolean isNewBatch() {
		return newBatch;
	}

	public void setNewBatch(boolean newBatch) {
		this.newBatch = newBatch;
	}

	@Override
	public void afterDeserialization(Map<String, UuidEntity> entitiesByUuid) {
	}

	public void initClientRelatedVars() {
	}

}
