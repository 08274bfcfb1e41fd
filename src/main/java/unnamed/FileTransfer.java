/*
 * Copies bytes from files and streams, reports progress, and computes per-part checksums for
 * multipart transfer plans. copyFile and copyFiles move data channel to channel in chunks of at
 * most maxCount bytes, calling listener before each chunk; copyFile also calls progressListener
 * after each one. copyStream pumps a buffered stream in 64 KiB reads. Each copy loop checks the
 * shared cancelled flag between chunks, so another thread can stop a copy by setting it; copyFile
 * and copyStream clear it on entry. skipInitial is a one-shot request that copyStream consumes and
 * resets.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTransfer {
   static Log log = LogFactory.getLog(FileTransfer.class);
   
   public static final int maxCount = 1024*1024;
   public static final int transferBufferSize = 64 * 1024;

   /**
    * When set, the next copyStream first skips length bytes of input; it is cleared after that
    * call either way.
    */
   boolean skipInitial = false;
   
   ProgressListener progressListener = null;
   /**
    * copyStream reports progress only after more than this many bytes, 256 KiB, pile up since the
    * last report.
    */
   private long progressInterval = 256 * 1024;

   /**
    * Checked between chunks; setting it ends the current copy early, keeping the bytes written so
    * far.
    */
   public boolean cancelled = false;
   public TransferCallback listener = null;
   
   public final void reset() {
      cancelled = false;
      skipInitial = false;
   }
   
   public final void copyFile(QueueFile fdest, QueueFile fsource, boolean append) throws FileNotFoundException, IOException, TransferCanceledException {
      cancelled = false;
      FileChannel destChannel = fdest.openChannel("rw");
      try {
         FileChannel sourceChannel = fsource.openChannel("r");
         try {
            long startOffset = 0;
            if (append) {
               // Appending resumes where the destination ends: with 10 bytes already in fdest and
               // 30 in fsource, copying starts at offset 10 and moves the last 20.
               startOffset = destChannel.size();
               sourceChannel = sourceChannel.position(startOffset);
               destChannel = destChannel.position(startOffset);
            }

            long total = startOffset;
            long totalBytes = sourceChannel.size();

            while (total < totalBytes) {
               if (cancelled) break;
               if (listener != null) {
                  listener.onFile(fsource);
               }
               
               // transferTo may move fewer bytes than asked, so the loop advances by the returned
               // count until the source size is reached.
               long count = sourceChannel.transferTo(total, maxCount, destChannel);
               total += count;
               if (progressListener != null) {
                  progressListener.onProgress(total);
               }
            }
         } finally {
            if (sourceChannel != null) {
               sourceChannel.close();
            }
         }
      } finally {
         if (destChannel != null) {
            destChannel.close();
         }
      }
   }

   public final void copyStream(OutputStream output, InputStream input, long length) throws IOException {
      long progress = 0;
      BufferedOutputStream bos = new BufferedOutputStream(output);
      BufferedInputStream dis = null;
      cancelled = false;
      IOException exception = null;
      try {
         dis = new BufferedInputStream(new DataInputStream(input));
         long total = 0;
         byte[] buffer = new byte[transferBufferSize];
         if (skipInitial) {
            // Drops the first length bytes of input so they are not written again.
            dis.skip(length);
         }
         int bytes = -1;
         while ((bytes = dis.read(buffer, 0, buffer.length)) >= 0) {
            if (this.cancelled) {
               break;
            }
            bos.write(buffer, 0, bytes);
            if (progressListener != null) {
               progress += bytes;
               total += bytes;
               // With full 64 KiB reads, total reaches exactly 256 KiB after four reads, which is
               // not more than the interval, so the first report comes after the fifth.
               if (total > progressInterval) {
                  progressListener.onProgress(progress);
                  total = 0;
               }
            }

         }
         

      } catch (IOException ee) {
         // Read failures are logged and kept rather than thrown at once, so both streams still get
         // closed below.
         exception = ee;
         log.info(ee.getMessage());
      } finally {
         skipInitial = false;
         if (dis != null) {
            try {
               dis.close();
            } catch (IOException e) {
               exception = e;
               log.info(e.getMessage());
            }
         }

         try {
            bos.close();
         } catch (IOException e) {
            exception = e;
            log.info(e.getMessage());
         }
         // The last failure seen, from reading or closing, is rethrown only after both closes, and
         // then the final progress report is skipped.
         if (exception != null) throw exception;
         
         if (progressListener != null) {
            progressListener.onProgress(progress);
         }
         log.debug("Transferred "+progress+ " bytes on file client.");
      }
   }

   public final void copyFiles(List<QueueFile> sources, QueueFile dest, boolean append, boolean recursive) throws FileNotFoundException, IOException, TransferCanceledException {
      if (append == false) {
         // Without append, a remote destination has its remote client cleared before its channel
         // is opened.
         if (dest.isRemote()) {
            dest.setRemoteClient(null);
         }
         
      }
      FileChannel destChannel = dest.openChannel("rw");
      try {
         // In append mode the sources are written after the existing destination bytes; otherwise
         // writing starts at position 0.
         if (append) {
            destChannel = destChannel.position(destChannel.size());
         }
         for (int i = 0; i < sources.size(); i++) {
            FileChannel sourceChannel = sources.get(i).openChannel("r");
            try {
               long totalBytes = sourceChannel.size();
               long total = 0;
               while (total < totalBytes) {
                  // Unlike copyFile, cancelled is not cleared on entry, and a cancel returns at
                  // once; the finally block still closes the destination and no source is deleted.
                  if (cancelled) return;
                  if (listener != null) {
                     listener.onFile(sources.get(i));
                  }
                  long count = sourceChannel.transferTo(total, maxCount, destChannel);
                  total += count;
               }
            } finally {
               if (sourceChannel != null) {
                  sourceChannel.close();
               }
            }
            if (listener != null) {
               listener.onMessage(Messages.get("ok") + ":" + sources.get(i).getPath());
            }
         }
         // Sources are deleted only after every one was copied in full.
         if (recursive) {
            for (int i = 0; i < sources.size(); i++) {
               sources.get(i).delete();
            }
         }
      } finally {
         if (destChannel != null) {
            destChannel.close();
         }
      }
   }

   
   /**
    * Checksums each part of the job's multipart plan, found through the task group for job.taskId,
    * and records progress on the job; it does nothing unless the group's representative is a
    * MultipartPlan with a source.
    */
   public final void computeChecksums(TransferJob job, TaskTableModel taskModel, long checksumBlockSize)
       throws IOException, RemoteException {
     if (job.taskId != null) {
       TaskGroup taskGroup = null;
       if ((taskGroup = taskModel.findById(job.taskId)) != null) {
         if (taskGroup.representative != null && taskGroup.representative instanceof MultipartPlan) {
           TransferJob representative = taskGroup.representative;
           if (representative.source != null) {
             try {
               MultipartPlan parentItem = (MultipartPlan) taskGroup.representative;
               if (parentItem == null) {
                 throw new IOException("Parent Item is null");
               }
               // Parts are never smaller than 256 MiB, or the plan's minPartSize if that is
               // larger.
               long partSize = Math.max(parentItem.minPartSize, 256*1024*1024);
               
               int numParts = AbstractStorageProvider.getPartCount(parentItem.totalLength, partSize);
               // Parts go from last to first; with 4 parts, progress reads 0.25 after part 3 and
               // 1.0 after part 0.
               for (int i = numParts-1; i >= 0; i--) {
                 parentItem.checksumPart(i, partSize, false, new TransferCallback() {
                   public void onFile(QueueFile currentFile) throws TransferCanceledException {
                     // If checksumPart calls onFile, a set cancelled flag stops it with
                     // TransferCanceledException.
                     if (cancelled) throw new TransferCanceledException();
                   }
                   public void onFileDone(QueueFile currentFile) {
                     throw new UnsupportedOperationException("Not supported yet.");
                   }
                   public void onMessage(String message) {
                     throw new UnsupportedOperationException("Not supported yet.");
                   }
                   public void onStatus(boolean b) {
                     throw new UnsupportedOperationException("Not supported yet.");
                   }
                   public void onError(QueueFile currentFile, Exception ex) {
                     throw new UnsupportedOperationException("Not supported yet.");
                   }
                 });
                 if (numParts > 0) {
                   job.progress = (double) (numParts - i) / numParts;
                   System.out.println("Checksum process: "+job.progress);
                 }
               }
             } catch (NoSuchAlgorithmException e) {
               // Wraps the missing-algorithm failure so callers see only IOException or
               // RemoteException.
               throw new RemoteException("NoSuchAlgorithmException: " + e.getMessage());
             }
           }
         }
       }
     }
   }
}
