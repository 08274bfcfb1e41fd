package unnamed;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Table model for the transfer table.
 */
public class QueueTableModel extends DefaultTableModel {
	
	static Log LOG = LogFactory.getLog(QueueTableModel.class);

	/** Limits the maximum number of items to be recalculated */
	public static int MAX_CALCULATION_LIMIT = 15000;
	
	/** We refresh the rows only if the last refresh is more than sometime ago */	
	public static long UPDATE_INTERVAL = 1000;
	
	public static long UPDATE_BYTES_INTERVAL = 4096;

	
	/** The collection of the queue items */
	List<TransferJob> items = new ArrayList<TransferJob>();
	
	/** The last refresh time */
	long lastRefreshTime = 0;
	
	/** The modification count */
	private long modCount = 0;

	/** The owner panel */
	private QueuePanel owner = null;
	
	/** The current sort criteria */
	private Comparator sorter = null;
	
	/** The worker ID */
	private long workerId = 0;
	
	/** The worker thread */
	private Thread worker = null;
	
	/** Total bytes transferred */
	private long totalBytes = 0;
	
	/** The bytes since last refresh */
	private long bytesSinceRefresh;
	
	/** Timers reset by resetTimer */
	long idleTimeA = 0;
	long idleTimeB = 0;
	long accumulatedTime = 0;

	/** The queue transfer speed */
	private double speed = 0;
	
	/** The sum of the remaining lengths of the pending items */
	private long totalWaitTime = 0;
	
	/** The calculation count */
	private long calculationCount = 0;
	
	/** The new message counts */
	int messageCount = 0;
	
	/** The buffered log */
	private List pendingLog = new ArrayList();
	
	/** The task table model */
	TaskTableModel taskModel = new TaskTableModel();

	/** The CSV parser */
	private CsvParser csvParser = new CsvParser(';');
	
	/** The row comparator */
    private Comparator rowComparator = new Comparator() {
        public final int compare(Object a, Object b) {
            if (a == null && b != null) return -1;
            if (a != null && b == null) return 1;
            if (a == null && b == null) return 0;
            
            ThreadItem e1 = (ThreadItem) a;
            ThreadItem e2 = (ThreadItem) b;
            
            return e1.row - e2.row; 
        }
    };
	
	public StateBuffer stateBuffer = new StateBuffer();
	
	/** Buffer of the extra notes */
	public List<String> extraNotes = new ArrayList<>();
	
    private RefreshTask pendingRefresh = null;
    
    /** Default moving operations */
    public static final int MOVE_UP = 0,
    	MOVE_DOWN = 1,
    	MOVE_TOP = 2,
    	MOVE_BOTTOM = 3;

	/**
	 * Constructor 
	 */
	public QueueTableModel() {
		
	}
	
	/**
	 * Constructor 
	 * 
	 * @param owner
	 */
	public QueueTableModel(QueuePanel owner) {
		this.owner = owner; 
	}

	/**
	 * Creates an entry to the index.
	 * 
	 * @param items
	 * @param taskId
	 * @return
	 */
	public final synchronized TaskGroup createGroup(List items, Integer taskId) {
		return taskModel.createGroup(items, taskId);
	}
	
	/**
	 * Test if the specified task ID is created / blocked. Returns <code>false</code> if not.
	 *  
	 * @param taskId
	 * @return
	 */
	public final synchronized boolean isBlocked(Integer taskId) {
		return taskModel.isBlocked(taskId);
	}
	
	/**
	 * Removes an entry from the index.
	 * 
	 * @param item
	 */
	private synchronized void removeFromIndex(TransferJob item) {
		taskModel.removeTask(item);
	}
	
	/**
	 * Links two items together.
	 * 
	 * @param taskId
	 * @param dependId
	 */
	public final synchronized void linkItems(Integer taskId, Integer dependId) {
		taskModel.addDependency(taskId, dependId);
	}
	
	/**
	 * Adds a queue item to a task group, which is always marked sequential. 
	 * 
	 * @param job
	 * @param taskGrp
	 * @param forward
	 */
	public final synchronized void addQueueItem(TransferJob job, TaskGroup taskGrp, boolean forward) {
		taskGrp.sequential = true;
		
		if (job.taskId != null) {
			linkItems(job.taskId, taskGrp.taskId);
			return;
		}
		else {
			List list = new ArrayList();
			list.add(job);
			
			createGroup(list, taskGrp.taskId);
		}
	}
	
	/** Returns the current date */
	public static long now() {
		return ArchiveLister.getInstance().currentDate().getTime();
	}
	
	/**
	 * Returns a copy of the buffered log lines.
	 * 
	 * @return
	 */
	public final synchronized List copyPendingLog() {
		List list = new ArrayList();
		list.addAll(pendingLog);
		
		return list;
	}
	
	/** 
	 * Removes all items that can be locked from the queue. 
	 */
	public final synchronized void removeFinished() {
		for (int i = 0; i < items.size(); i ++) {
			TransferJob job = items.get(i);
			
    		if (job.tryLock(false)) {
    			items.remove(i);
    			taskModel.removeTask(job);
    			job.unlock();
    			
    			i --;
    		}
		}
		
		fireTableDataChanged();
	}

	/**
	 * Flushes the log to the file system.
	 */
	public final synchronized void flushLog() {
		// flushes the log
		if (pendingLog.size() > 0) {
			BufferedWriter writer = null;
			
			// generates the file name for the log
			File folder;
			
			if ((folder = AppPaths.getLogDirectory()) == null) { 
				return;
			}
			
			try {
				String LINESEP = System.getProperty("line.separator");
				String fileTag = DateFormats.formatFileDate(ArchiveLister.getInstance().currentDate());
				String logFile = fileTag + ".log";
				
				File localFile = new File(folder, logFile);
				
		        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localFile, true), "UTF-8"));
		        
		        if (localFile.length() == 0) {
		        	writer.write(TransferJob.getCsvHeader());
		        	writer.write(LINESEP);
		        }
				
				for (int i = 0; i < pendingLog.size(); i ++) {
					writer.write((String) pendingLog.get(i));
					writer.write(LINESEP);
				}
				
				writer.flush();
		    	
				pendingLog.clear();
			}
			catch (FileNotFoundException e) {
			}
			catch (IOException e) {
			}
			finally {
				if (writer != null) {
					try {
						writer.close();
					}
					catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Writes a item record to an output stream.
	 * 
	 * @param item
	 * @param writer
	 * @throws IOException
	 */
	private static void writeItem(TransferJob item, Writer writer) throws IOException {
		String line = "" + item.status + '\u0009';
		
		SiteInfo srcSite;
		short storageClass = 0;
		
		QueueFile srcFile = item.source;
		if (srcFile != null && (srcFile instanceof RemoteEntry)) {
			storageClass = ((RemoteEntry) srcFile).getStorageClass();
		}
		
		line = line + storageClass + '\u0009';
		
		if ((srcFile == null)) {
			line = line + "-3" + '\u0009' + ' ' + '\u0009' + "0" + '\u0009' + "0" + '\u0009';
		}
		else {
	        if (srcFile.isArchive()) {
	        	line = line + "-2";	
	        }
	        else if ((srcSite = (SiteInfo) srcFile.getSite()) == null) {
	        	line = line + "0";
	        }
	        else {
	        	line = line + srcSite.getName();
	        }
			
			line = line + '\u0009' + srcFile.getPath() + '\u0009' + srcFile.getLength() + '\u0009' + item.bytesTransferred + '\u0009';
		}

		QueueFile dstFile = item.target;
        if (dstFile == null) {
        	line = line + "-3";
        }
        else if (dstFile.isArchive()) {
        	line = line + "-2";	
        }
        else if (dstFile.getSite() == null) {
        	line = line + "0";
        }
        else {
        	line = line + dstFile.getSite().getName();
        }
        
        line = line + '\u0009' + (dstFile == null ? " " : dstFile.getPath()) + '\u0009' + item.getOptionsString();

        writer.write(line + "\n");
	}

	/**
	 * Resets the state of all items.
	 */
	public final synchronized void resetAllStates() {
		for (int i = 0; i < items.size(); i ++) {
    		TransferJob item = items.get(i);
    		item.resetState();
    	}
    }
	
	/**
	 * Saves all queue items to a file.
	 */
	public final synchronized void saveQueue(QueueFile file) throws FileNotFoundException, IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(file.openOutputStream(), "UTF-8"));
		
		try {
			for (TransferJob job : taskModel.groupsById.values()) {
				writeItem(job, writer);
			}
			
		    for (int i = 0; i < items.size(); i ++) {
		    	writeItem(items.get(i), writer);
		    }
		    
		    writer.flush();
		    
		    LOG.debug("Queue saved");
		}
        finally {	
        	writer.close();
        }
	}
	
	/**
	 * Loads queue items from a file into current queue model.
	 */
	public final synchronized void loadQueue(QueueFile file, boolean resume) throws FileNotFoundException, IOException {
		clearMarks();
		markSelectedRows();

		if (!resume) {
			taskModel.remappedIds.clear();
		}
		
		BufferedReader reader;
	    
	    try {
	    	reader = new BufferedReader(new InputStreamReader(file.openStream(), "UTF-8"));
	    }
	    catch (FileNotFoundException e) {
	    	LOG.error(e);
	    	return;
	    }
	    
		try {
			String line;
	        
	        String options;
	
	        while ((line = reader.readLine()) != null) {
				StringTokenizer st = new StringTokenizer(line, "\t");
				
		        try {
		            // status 1 is queued again as 2, unknown states become 4
		            int status = ArgUtil.parseInt(st.nextToken(), 4);
		            short jobStatus;
		            
		            switch (status) {
		            case 1:
		            	jobStatus = 2;
		            	break;
	            	case 2:
	            	case 4:
	            		jobStatus = (short) status;
	            		break;
	            	default:
	            		jobStatus = 4;
		            }
	            
		            int storageClass = ArgUtil.parseInt(st.nextToken(), 0);
		            if (storageClass < 0 || storageClass > 3) {
		            	storageClass = 0;
		            }
		            
		            // gets the origin host information
		            boolean dstSiteMissing = false;
		            String siteName= st.nextToken(),
		            	srcPath = st.nextToken();
		            
			        QueueFile srcFile = null;
			        
			        // "0" means a plain path
			        if (siteName.equals("0")) {		        	
			        	srcFile = QueueFile.fromPath(srcPath);
			        }
			        else if (siteName.equals("-2")) {
			        	srcFile = CacheStore.open(srcPath);
			        }
			        else if (siteName.equals("-3")) {
			        	srcFile = null;
			        }
			        else {
			        	SiteInfo host = AppContext.getInstance().findSite(siteName);
			        	RemoteEntry bf = RemoteEntry.create(host, srcPath); 
			        	
			        	if (host.getName().equals("-1")) {
			        		jobStatus = 4;
			        	}
			        	
			        	bf.setStorageClass((short) storageClass);
			        	srcFile = bf; 
	                }
	    	            
					long length = ArgUtil.parseLong(st.nextToken(), -1);
					if (srcFile instanceof RemoteEntry) {
						((RemoteEntry) srcFile).setLength(length);
					}
					
					long bytesTransferred = ArgUtil.parseLong(st.nextToken(), 0);
					
					dstSiteMissing = false;
					
					// gets the target file information
					QueueFile dstFile;
					String dstSiteName = st.nextToken(),
						dstPath = st.nextToken();
					
					if (dstSiteName.equals("0")) {
			        	dstFile = QueueFile.fromPath(dstPath);
					}
					else if (dstSiteName.equals("-2")) {
			        	dstFile = CacheStore.open(dstPath);
					}
					else if (dstSiteName.equals("-3")) {
			        	dstFile = null;
					}
					else {
			        	SiteInfo host = AppContext.getInstance().findSite(dstSiteName);
			        	dstFile = RemoteEntry.create(host, dstPath); 
			        	
			        	if (host.getName().equals("-1")) {
			        		dstSiteMissing = true;
			        	}
	                }
	
			        if (!st.hasMoreTokens()) options = null;
			        else options = st.nextToken();					
			        
			        // now we should create a transfer item
					TransferJob job = TransferJob.createJob(jobStatus, srcFile, dstFile, bytesTransferred, options);
					
					if (job instanceof TaskGroup) {
						taskModel.addTask((TaskGroup) job);
						continue;
					}
					else {
						if (job.taskId != null) {
							Integer newId;
							if ((newId = (Integer) taskModel.remappedIds.get(job.taskId)) != null) {
								job.taskId = newId;
							}
							
							TaskGroup group = taskModel.groupsById.get(job.taskId);
							
							if (group == null) {
								group = new TaskGroup();
								group.taskId = job.taskId;
								
								taskModel.addTask(group);
								
								System.out.println("Task item cannot be found");
							}
							
							group.remaining ++;

							if (job.type == TransferJob.EXTENSION_MULTI_UPLOAD_PARENT) {
								List ids = group.dependencyIds;
								
								if (ids.size() > 0) {
									group = taskModel.groupsById.get(ids.get(0));
									
									if (group != null) {
										group.representative = job;
									}
								}								
							}
							else if (job.type == TransferJob.EXTENSION_LOCAL_FXP) {
								List ids = group.dependencyIds;
								
								if (ids.size() > 0) {
									group = taskModel.groupsById.get(ids.get(0));
									
									if (group != null) {
										group.representative = job;
									}
								}								
							}
						}
					}
					
					if (dstSiteMissing && !job.isDelete()) {
						if (job.type != TransferJob.EXTENSION_TYPE_CHMOD && 
	            			job.type != TransferJob.EXTENSION_METADATA &&
	            			job.type != TransferJob.EXTENSION_SEND_COMMAND) {
	            			
							job.status = TransferJob.STATUS_FAIL;		            	 
						}
					}
					
					items.add(job);
					
					if (resume && job.isDeferredTransfer()) {
						Dispatcher.forQueue(this).submit(job);
					}
			    }
				catch (NoSuchElementException ignored) {
					LOG.error("item token numbers are not correct!");
				}
			}
		}
		finally {
			reader.close();
			
	        clearPendingRefresh();
	        this.scheduleRefresh(new RefreshTask(++ modCount));
		}
	}
	
	/**
	 * Appends a list of items to the table model.
	 * @param l
	 */
	public final synchronized void appendItems(List l) {
		items.addAll(l);
		fireTableRowsInserted(items.size() - l.size(), items.size() - 1);
	}
	
	/**
	 * Prepends the first of the given items at the start.
	 * 
	 * @param l
	 */
	public final synchronized void prependItems(Object[] l) {
		for (int i = 0; i >= 0; i --) {
			TransferJob item = (TransferJob) l[0];
			
			items.add(0, item);
		}
		
		fireTableRowsInserted(0, 0);
	}
	
	public final synchronized void insertItems(Object[] l) {
		int index = items.size(),
			inWait = 0;
		
		for (int i = l.length - 1; i >= 0; i --) {
			TransferJob item = (TransferJob) l[i];
			if (item != null) {
				if (item.source == null || !TransferTypeDetector.PRIORITY.matches(item.source.getFileType())) {
					items.add(index + inWait, item);
				}
				else {
					items.add(index, item);
					inWait ++;
				}	
			}
			else {
				items.add(index + inWait, item);
			}
			
			if (item != null && item.isDeferredTransfer()) {
				Dispatcher.forQueue(this).submit(item);
			}
		}
		
		fireTableRowsInserted(items.size() - l.length, items.size() - 1);
	}
	
	/**
	 * Inserts items at after some item.
	 * 
	 * @param ancestor
	 * @param l
	 */
	public final synchronized void insertAfter(TransferJob ancestor, boolean sequentially, Object[] l) {
		int j = 0;
		
		if (sequentially) j = 1;
		
		for (int i = 0; i < items.size(); i ++) {
			if (ancestor == items.get(i)) {
				int childIdx = 0,
					count = items.size();
				
				for (int p = l.length - 1; p >= 0; p --) {
					TransferJob item = (TransferJob) l[p];
					if (item == null) {
						continue;
					}
					else if (item.source != null) {
						if (item.source.isRemote() && item.source.isPendingRewrite()) {
		                	RemoteEntry srcFile = (RemoteEntry) item.source;
		                	
		                	SiteInfo srcSite;
		                	
		                	if ((srcSite = (SiteInfo) srcFile.getSite()) != null && srcSite.encryptionEnabled) {
		                		RemoteEntry bf = (RemoteEntry) srcFile.getBaseFile();
		                		if (bf != null) {
		                			item.source = RemoteEntry.copyWith(bf, srcFile.getVersion());
		                		}
		                	}
						}
						
						if (TransferTypeDetector.PRIORITY.matches(item.source.getFileType())) {
							items.add(i + j, item);
							childIdx ++;
						}
						else {
							items.add(i + j + childIdx, item);
						}
					}
					else if (item.type == TransferJob.EXTENSION_MULTI_UPLOAD_CHILD || item.type == TransferJob.EXTENSION_COMPUTE_CHECKSUM) {
						items.add(i + j, item);
					}
				}
				
				fireTableRowsInserted(i + j, i + items.size() - count - 1 + j);
				break;
			}
		}
	}
	
	/**
	 * Replaces and item in the model.
	 * 
	 * @param replace
	 * @param l
	 */
	public final synchronized void replaceItem(TransferJob replace, Object[] l) {
		for (int i = 0; i < items.size(); i ++) {
			if (replace == items.get(i)) {
				items.remove(i);
				fireTableRowsDeleted(i, i);
				
				int childIdx = 0,
					count = items.size();
				
				for (int p = l.length - 1; p >= 0; p --) {
					TransferJob item = (TransferJob) l[p];
					if (item == null) {
						continue;
					}
					else if (item.source != null) {
						if (item.source.isRemote() && item.source.isPendingRewrite()) {
		                	RemoteEntry srcFile = (RemoteEntry) item.source;			                	
		                	SiteInfo srcSite;
		                	
		                	if ((srcSite = (SiteInfo) srcFile.getSite()) != null && srcSite.encryptionEnabled) {
		                		RemoteEntry bf = (RemoteEntry) srcFile.getBaseFile();
		                		if (bf != null) {
		                			item.source = RemoteEntry.copyWith(bf, srcFile.getVersion());
		                		}
		                	}						
						}
						
						if (TransferTypeDetector.PRIORITY.matches(item.source.getFileType())) {
							items.add(i, item);
							childIdx ++;
						}
						else {
							items.add(i + childIdx, item);
						}
					}
					else {
						continue;
					}
					
		        	if (item.isDeferredTransfer()) {
		        		Dispatcher.forQueue(this).submit(item);
		        	}
				}
				
				fireTableRowsInserted(i, i + items.size() - count - 1);				
				break;
			}
		}
	}
	
	/**
	 * Moves multiple items, shifting them up or down, or move to top or bottom.
	 * 
	 * @param rows
	 * @param mode
	 */
	public final synchronized void moveSelected(int[] rows, int mode) {
		if (rows.length <= 0) {
			return;
		}
		
		// first marks all the items selected 
		clearMarks();
		
		for (int i = 0; i < rows.length; i ++) {
			TransferJob item = items.get(rows[i]);
			if (item != null) {
				item.marked = true;
			}
		}
		
		// moves up
		if (mode == MOVE_UP) {
			for (int i = 0; i < rows.length; i ++) {
				if (rows[i] != i) {
					TransferJob item = items.remove(rows[i]);
					items.add(rows[i] - 1, item);
				}
			}
		}
		// moves down
		else if (mode == MOVE_DOWN) {
			for (int i = rows.length - 1; i >= 0; i --) {
				if (rows[i] != (items.size() - (rows.length - i))) {
					TransferJob item = items.remove(rows[i]);
					items.add(rows[i] + 1, item);
				}
			}
		}
		// move to top
		else if (mode == MOVE_TOP) {
			TransferJob[] jobs = new TransferJob[rows.length];
			
			for (int i = rows.length - 1; i >= 0; i --) {
				jobs[i] = items.remove(rows[i]);
			}
			
			for (int i = jobs.length - 1; i >= 0; i --) {
				items.add(0, jobs[i]);
			}
		}
		// move to bottom
		else if (mode == MOVE_BOTTOM) {
			TransferJob[] jobs = new TransferJob[rows.length];
			
			for (int i = rows.length - 1; i >= 0; i --) {
				jobs[i] = items.remove(rows[i]);
			}
			
			for (int i = 0; i < jobs.length; i ++) {
				items.add(jobs[i]);
			}			
		}
		
		// re-displays the rows
        clearPendingRefresh();
        this.scheduleRefresh(new RefreshTask(++ modCount));		
	}
	
	/**
	 * Changes the status of items from one status to another.
	 * 
	 * @param rows
	 * @param oldStatus
	 * @param newStatus
	 */
	public final synchronized void changeStatus(int[] rows, short oldStatus, short newStatus) {
		boolean fail = false;
		
		for (int i = 0; i < rows.length; i ++) {
			if (rows[i] >= items.size())
				break;
			
    		TransferJob item = items.get(rows[i]);
    		item.marked = true;

			if (item.tryLock(false)) {
    			if (item.status == oldStatus) {
    				item.status = newStatus;	
    				
    				if (newStatus == TransferJob.STATUS_QUEUING && oldStatus == TransferJob.STATUS_FAIL) {
    					// retrieval jobs reset their retrieval state
						if (item.type == TransferJob.EXTENSION_GLACIER_DOWNLOAD) {
		    				((GlacierJob) item).resetRetrieval();
		    			}  

    					item.attempts = 0;
    				}		
    				
	            	fireTableRowsUpdated(rows[i], rows[i]);
    			}
    			
    			item.unlock();
        	}
        	else if (item.status == oldStatus) {
        		fail = true;
        	}
		}

    	if (fail) {
    		AppContext.getInstance().getStatusBar(null).showError("Failed to change status of " +
    			"some selected items, which are locked.");
    	}
    }    
	
	/**
	 * Changes the status of all unlocked items from 4 to 2.
	 * 
	 * @param oldStatus
	 * @param newStatus
	 */
	public final synchronized void changeStatusOfAll(short oldStatus, short newStatus) {
		boolean fail = false;
		
		for (int i = 0; i < items.size(); i ++) {
    		TransferJob item = items.get(i);

			if (item.tryLock(false)) {
    			if (item.status == TransferJob.STATUS_FAIL) {
    				// retrieval jobs reset their retrieval state
					if (item.type == TransferJob.EXTENSION_GLACIER_DOWNLOAD) {
	    				((GlacierJob) item).resetRetrieval();
	    			}  
					
					item.attempts = 0;
					
    				item.status = TransferJob.STATUS_QUEUING;        				
    				
	            	fireTableRowsUpdated(i, i);
    			}
    			
    			item.unlock();
        	}
        	else if (item.status == TransferJob.STATUS_FAIL) {
        		fail = true;
        	}
		}

    	if (fail) {
    		AppContext.getInstance().getStatusBar(null).showError("Failed to change status of " +
    			"some selected items, which are locked.");
    	}
    }    
	
	/**
	 * Logs a message to the log sheet. Sometimes it would be deferred.
	 * 
	 * @param msg
	 */
	public final synchronized void logMessage(String msg) {
    	messageCount ++;
    	
    	pendingLog.add(msg);

    	ArchiveLister archive = ArchiveLister.getInstance();

    	ArchiveLister.Entry entry;
    	if ((entry = archive.parseLogLine(msg, csvParser)) != null) {
    		ArchiveLister.addToInventory(entry, archive.endpointOf(entry.siteName));
    	}
    }
	
	
	public final synchronized void resetMessageCount() {
    	messageCount = 0;
    }
    	
	/**
	 * Deletes an item from the model.
	 * @param target
	 */
	public final synchronized void deleteItem(TransferJob target, boolean keepLog, LogEntry logEntry) {
		boolean success = false;
		
        for (int i = 0; i < items.size(); i ++) {
        	if (target == items.get(i)) {
            	removeAt(i);
            	removeFromIndex(target);
            	
            	String msg = target.toLogLine(logEntry);
            	if (msg != null) {
            		logMessage(msg);            		
            		
            		if (!keepLog) HistoryWriter.write(target, stateBuffer);            		
            	}
            	
            	fireTableRowsDeleted(i, i);
            	
            	success = true;
            	break;
            }
        }
        
        if (!success) {
        	String msg = target.toLogLine(logEntry);
        	
        	AppContext.getInstance().getStatusBar(null).showError("Failed to delete the queue item: " + msg);
        	LOG.warn("Failed to deleted the queue item: " + msg);
        }
	}

	/**
	 * Deletes the unlocked items whose status is 4 from the model.
	 * @param statusCode
	 */
	public final synchronized void deleteItemsWithStatus(int statusCode) {
        for (int i = 0; i < items.size(); i ++) {
    		TransferJob item = items.get(i),
    			target = item;
    		
    		if (item.status != TransferJob.STATUS_FAIL) {
    			continue;
    		}
    		
    		if (target.tryLock(false)) {
            	removeAt(i);
            	removeFromIndex(target);
           	
            	fireTableRowsDeleted(i, i);
            	
            	i --;
            	
				target.unlock();
            }
        }
	}
	
	/**
	 * Removes an item from the internal list.
	 * 
	 * @param idx
	 */
	private synchronized void removeAt(int idx) {
		items.remove(idx);
	}
	
	/**
	 * Deletes multiple items.
	 * 
	 * @param deletes
	 */
	public final synchronized void deleteItems(int[] deletes) {
		if (deletes.length <= 0) {
			return;
		}

		// the processed IDs
		Map visited = new HashMap();
		Set removeList = new HashSet();
				
		boolean fail = false;
		
        for (int i = deletes.length - 1; i >= 0; i --) {
        	TransferJob target = items.get(deletes[i]);
        	
        	if (target.tryLock(false)) {
        		if (target.type == TransferJob.EXTENSION_MULTI_UPLOAD_CHILD) {
        			if (target.taskId != null) {
        				visited.put(target.taskId, target.taskId);
        				
        				TaskGroup task = taskModel.findById(target.taskId);
        				if (task != null && task.representative != null) {
        					MultipartPlan mplan = (MultipartPlan) task.representative;
        					
        					if (mplan.state == 0) {
        						removeList.add(target);
        					}
        					else {
        						mplan.state = 3;
        					}
        				}
        			}
        			
        		}
        		else if (target.type == TransferJob.EXTENSION_MULTI_UPLOAD_PARENT) {
        			TaskGroup task = taskModel.findById(target.taskId);
    				if (task != null) {
    					List<Integer> ids = task.dependencyIds;
    					
    					for (int j = 0; j < ids.size(); j ++) {
    						Integer id = ids.get(j);
    						
    						visited.put(id, id);
    					}
    				}
        			
        			MultipartPlan mplan = (MultipartPlan) target;
        			
    				if (mplan.state == 0) {
    					// the row is removed below, once
    				}
					else {
						mplan.state = 3;
					}
        		}
        			
            	removeFromIndex(target);
            	
        		this.removeAt(deletes[i]);
        		fireTableRowsDeleted(deletes[i], deletes[i]);
        		
        		target.unlock();
        	}
        	else {
        		fail = true;
        	}
		}
        
        // delete items which is in the visited list
        if (removeList.size() > 0 || visited.size() > 0) {
            for (int i = 0; i < items.size(); i ++) {
        		TransferJob target = items.get(i);
        		
        		if (removeList.contains(target)) {
        			if (target.tryLock(false)) {
		            	removeFromIndex(target);
        				
		            	removeAt(i);
		            	fireTableRowsDeleted(i, i);
		            	i --;
		            	target.unlock();
        			}
        			else {
        				fail = true;
        			}
        		}
        		else if (target.taskId != null) {
        			if (visited.containsKey(target.taskId)) {
	        			if (target.tryLock(false)) {
			            	removeFromIndex(target);
	        				
			            	removeAt(i);
			            	fireTableRowsDeleted(i, i);
			            	i --;
			            	target.unlock();
	        			}
	        			else {
	        				fail = true;
	        			}
        			}
        		}
        	}
        }
		
    	if (fail) {
    		AppContext.getInstance().getStatusBar(null).showError("Failed to delete the selected item(s) because of locking.");
    	}
	}  
	
	/**
	 * Sorts the items with the current comparator (sort criteria).
	 * @param col
	 * @param ascend
	 */
	public final synchronized void sort(int col, boolean ascend) {
		clearMarks();
		markSelectedRows();
		
		sorter = new SortComparator(col, ascend);
		
		if (owner != null) {
			if (FileTable.isSortAvailable()) {
				owner.queueTable.sortRows(col, ascend);
			}
		}
		
		// cancels the previous worker		
		if (worker != null) {
			worker.interrupt();
		}
		
		// submits the new worker
		worker = new Thread(new SortTask(sorter, ++ workerId));
		worker.start();
    }
	
	/**
	 * Marks the items of the selected rows.
	 */
	private synchronized void markSelectedRows() {
		if (owner != null) {
			int[] rows = owner.queueTable.getSelectedRows();
			
			for (int i = 0; i < rows.length; i ++) {
				if (rows[i] < items.size()) {
					TransferJob item = items.get(rows[i]);
					
					if (item != null) {
						item.marked = true;
					}
				}
			}
		}		
	}

	
	/**
	 * Clears the marks of all items.
	 */
	private synchronized void clearMarks() {
		for (TransferJob item : items) {
			item.marked = false;
		}
	}
	
	/**
	 * Re-selects the rows of the marked items.
	 */
	public final synchronized void restoreSelection() {
		int i = 0,
			begin = -1,
			count = 0;
		
		for (; i < items.size(); i ++) {
			TransferJob item = items.get(i);
			if (item == null) {
				continue;
			}
			
			if (item.marked) {
				if (begin >= 0) {
					count ++;
				}
				else {
					begin = i;
					count = 0;
				}
			}
			else if (begin >= 0 && owner != null) {
				owner.queueTable.addRowSelectionInterval(begin, begin + count);
				begin = -1;
			}
		}
		
		if (begin >= 0 && owner != null) {
			owner.queueTable.addRowSelectionInterval(begin, begin + count);
		}
	}

	/** Repaints the affected rows */
	public final void repaintVisible() {
		if (owner != null) {
			QueuePanel panel = owner;
			JTable table = panel.queueTable;
			
			Rectangle rect = table.getVisibleRect();
			
			Point point = rect.getLocation(); 
			
			int lo= table.rowAtPoint(point),
				hi;
			
			if (lo >= 0) {
				point.setLocation(point.getX(), point.getY() + rect.getHeight() - 1);
				
				if ((hi = table.rowAtPoint(point)) >= 0) {
					for (int i = lo; i <= hi && i < items.size(); i ++) {
						items.get(i);
						
						fireTableRowsUpdated(i, i);
					}
				}
			}
			
			panel.refreshActionStates();
		}
	}

	/**
	 * Re-calculate
	 */
	private synchronized void recalculate() {
		totalWaitTime = 0;
		calculationCount = 0;

		Vector vec = new Vector();

		for (int i = 0; i < items.size() && calculationCount < MAX_CALCULATION_LIMIT; i ++) {
			TransferJob pitem = items.get(i);
			
			if (pitem.locked) {
				short t ;
				if ((t = pitem.threadIndex) >= -1) {
					ThreadItem e = new ThreadItem();
					e.row = i;
					e.tooltip = pitem.getDescription() + "; " + pitem.getStatusText();
					e.threadIndex = t;
					
					vec.add(e);
				}
			}
			
			if (pitem.status != TransferJob.STATUS_FAIL && pitem.getSchedule() == null && pitem.type != TransferJob.EXTENSION_MULTI_DOWNLOAD_PARENT &&
				pitem.type != TransferJob.EXTENSION_MULTI_UPLOAD_CHILD && pitem.type != TransferJob.EXTENSION_TYPE_DELETE &&
				pitem.type != TransferJob.EXTENSION_METADATA && pitem.type != TransferJob.EXTENSION_MFMT &&
				pitem.type != TransferJob.EXTENSION_SEND_COMMAND && pitem.type != TransferJob.EXTENSION_TYPE_CHMOD) {
					
				calculationCount ++;

				long totalBytes;
				if ((totalBytes = pitem.getFileLength(this)) >= 0) {
					totalWaitTime += totalBytes - pitem.bytesTransferred; 
				}
			}
			else if (pitem.status != TransferJob.STATUS_FAIL) {
				calculationCount ++;
			}
		}

		Collections.sort(vec, rowComparator);
		
		updateView(vec);
	}

	/**
	 * Updates view of the sorted items. 
	 */
	public final void updateView(Vector sortedItems) {
		addBytes(0);
		
		for (int i = 0; i < AppSettings.getInstance().getThreadCount(); i ++) {
			if (AppContext.getInstance().threadPanel == null) {
				return;
			}
			
			AppContext.getInstance().threadPanel.setTabTooltip(i + 1, "");
		}

		if (sortedItems != null) {
			for (int i = 0; i < sortedItems.size(); i ++) {
				ThreadItem e = (ThreadItem) sortedItems.get(i);
				
				AppContext.getInstance().threadPanel.setTabTooltip(e.threadIndex + 1, e.tooltip);
			}
		}
		
		WordListPanel panel = AppContext.getInstance().wordPanel;
			
		panel.items = sortedItems;
		panel.repaint();
	}
	
	/**
	 * Resets the given timer.
	 */
	void resetTimer(int timer) {
		if (timer == 0) {
			idleTimeA = 0; 
		}
		else if (timer == 1) {
			idleTimeB = 0;
		}
	}
	
	/**
	 * Ticks the timer, and update the diagram view.
	 */
	public final synchronized void tick() {
		// checks the current time, whether we should re-count every items
		long now = System.currentTimeMillis();
		
        updateSpeed(now);		
	}

	/** 
     * Calculates length of the items, and compares with the previous result to calculate the average speed 
     */
    private synchronized void updateSpeed(long now) {
        if (now - lastRefreshTime > UPDATE_INTERVAL) {
            repaintVisible();
                
            recalculate();

            long delta = now - lastRefreshTime;

            lastRefreshTime = now;

            double rate = delta < 0 ? 0 : (double) bytesSinceRefresh / (double) delta * 1000;
            
            final double prev = 0.98;
            
            speed = prev * speed + rate * 0.02;

            if (AppContext.getInstance().statistics != null) {
            	AppContext.getInstance().statistics.waitTime = totalWaitTime;
                AppContext.getInstance().statistics.calcCount = calculationCount;             	
            	items.size();
            	AppContext.getInstance().statistics.rate = rate;
            	AppContext.getInstance().statistics.speed = speed;
            	AppContext.getInstance().statistics.bytes += bytesSinceRefresh;
            	AppContext.getInstance().statistics.publish();
            }
            
            bytesSinceRefresh = 0;
        }
    }

	public int getRowCount() {
		if (items == null) return 0;
		
		synchronized (items) {
			return items.size();
		}
	}

	public int getColumnCount() {
		return AppContext.queueColumnNames.length;
	}

	public String getColumnName(int col) {
		return AppContext.queueColumnNames[col];
	}

	public Class getColumnClass(int col) {
		return TransferJob.class;
	}
	
	public boolean isCellEditable(final int row, final int col) {
		return false;
	}

	/** 
	 * Returns the item at the given row. 
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (items == null) { 
			return null;
		}
		else {
			synchronized (items) {
			    if (rowIndex >= items.size()) {
				    LOG.error("The rowIndex is outrange in getValueAt, rowIndex = " + rowIndex);
			    	return null;	
			    }
			    else {
			    	return items.get(rowIndex);
			    }
			}
		}
	}

    /**
     * Adds a number of transferred bytes to the counters.
     * 
     * @param bytes
     */
    public final void addBytes(long bytes) {
        this.totalBytes += bytes;
    	this.bytesSinceRefresh += bytes;
    }
    
	private void scheduleRefresh(Runnable runnable) {
		pendingRefresh = (RefreshTask) runnable;
		SwingUtilities.invokeLater(runnable);
	}

	private void clearPendingRefresh() {
		if (pendingRefresh != null) {
			pendingRefresh.enabled = false;
		}
	}
    
	/**
	 * Comparator for sorting the queue items.
	 */
	final class SortComparator implements	 Comparator {

		private int column = 0;
		private boolean ascending = true;
		private Collator collator = Collator.getInstance();

		/**
		 * Initializes the comparator.
		 * @param column
		 * @param ascending
		 */
		SortComparator(int column, boolean ascending) {
			super();
			this.column = column;
			this.ascending = ascending;
		}
		
		/** Compares two items by the sort column; null items go last */
		public final int compare(Object o1, Object o2) {
			if (o1 == null) {
				if (o2 == null) {
					return 0;
				}
				else {
					return 1;
				}
			}
			else if (o2 == null) {
				return -1;
			}
			
			TransferJob entry1 = (TransferJob) o1;
			TransferJob entry2 = (TransferJob) o2;
			
			int d = 0;
			
			switch (this.column) {
				case 0:
					d = - compareInts(entry1.status, entry2.status);
					break;
				case 1:
					d = compareInts(entry1.getDirection(), entry2.getDirection());
					break;
				case 2:
					d = collator.compare(entry1.source == null ? "" : entry1.source.getPath(), entry2.source == null ? "" : entry2.source.getPath());
					break;
				case 3:
					// the file size
					d = compareInts(Long.signum(entry1.getFileLength(QueueTableModel.this) - entry2.getFileLength(QueueTableModel.this)), 0);
					break;
				case 4:
					double progress1 = entry1.getProgressRatio(QueueTableModel.this);
					double progress2 = entry2.getProgressRatio(QueueTableModel.this);
							
					d = progress1 > progress2 ? 1 : progress1 == progress2 ? 0 : -1;
					break;
				case 9:
					d = (entry1.target == null ? "" : entry1.target.getPath()).compareTo(entry2.target == null ? "" : entry2.target.getPath());
					break;
				case 10:
					d = collator.compare(entry1.getDescription(), entry2.getDescription());
					break;
				default:
					break;
			}
			
			if (ascending) 	return d;
			else return - d;
		}
		
	    private static int compareInts(int v1, int v2) {
	        if (v1 > v2) return 1;
	        else if (v1 == v2) return 0;
	        else return -1;
	    }
	}
	
	/**
	 * Background task for resorting the table
	 */
	final class SortTask implements Runnable {

		private boolean active = true; 
		private Comparator sorter = null;
		
		/**
		 * Constructor
		 * @param sorter
		 */
		SortTask(Comparator sorter, long id) {
			super();
			this.sorter = sorter;
		}
		
		/** Executes the sorting on a background task */
		public final void run() {
			// avoids sorting a change when the model is being changed
			if (items != null && active) {
				synchronized (QueueTableModel.this) {
					synchronized (items) {
						Collections.sort(items, sorter);
					}
					
					// the table is told on the event thread
					scheduleRefresh(new RefreshTask(++ modCount));
				}
			}
		}
	}
	
	/** 
	 * We avoid repainting too often by scheduling the re-paint action  
	 */
	final class RefreshTask implements Runnable {
		boolean enabled = true;
		
        RefreshTask(long modCount) {
            super();
        }
        
        public final void run() {
        	if (enabled) {
        		QueueTableModel.this.fireTableDataChanged();
                QueueTableModel.this.restoreSelection();        		
        	}
        }
    }

	
}
