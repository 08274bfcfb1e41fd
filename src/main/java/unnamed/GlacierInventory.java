/*
 * Keeps an in-memory index of Glacier archive entries keyed by normalized path, filled either from
 * a Glacier inventory CSV snapshot or from a dump written earlier, and written back out as such a
 * dump. loadCsvSnapshot reads five-column inventory rows and recovers each archive's path and
 * dates from its description text, trying several description formats in a fixed order. loadDump
 * reads the five-column dump format that save produces through ArchiveWriter, so the two must
 * agree on column order and separators. Both loaders send each accepted row through addEntry,
 * which settles path collisions before storing into the shared archives index; a loader that fails
 * part-way returns false but keeps the rows it had already added.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GlacierInventory {
   static Log LOG = LogFactory.getLog(GlacierInventory.class);

   /**
    * Column positions in a Glacier inventory CSV row; COL_GLACIER_CSV_MAX is the exact cell count
    * a row must have to be read.
    */
   public static final int COL_GLACIER_CSV_ARCHIVE_ID = 0;
   public static final int COL_GLACIER_CSV_ARCHIVE_DESCRIPTION = 1;
   public static final int COL_GLACIER_CSV_CREATION_DATE = 2;
   public static final int COL_GLACIER_CSV_SIZE = 3;
   public static final int COL_GLACIER_CSV_SHA256_TREEHASH = 4;
   public static final int COL_GLACIER_CSV_MAX = 5;

   /**
    * Column positions in the dump file written by ArchiveWriter and read by loadDump; a dump
    * record is used only when it has exactly COL_DUMP_CSV_MAX cells.
    */
   public static final int COL_DUMP_CSV_KEY = 0;
   public static final int COL_DUMP_CSV_LAST_MODIFIED = 1;
   public static final int COL_DUMP_CSV_LENGTH = 2;
   public static final int COL_DUMP_CSV_ARCHIVE_ID = 3;
   public static final int COL_DUMP_CSV_METADATA = 4;
   public static final int COL_DUMP_CSV_MAX = 5;
   /**
    * Shared index of entries by stored path; addEntry is the only writer in this class and
    * ArchiveWriter walks it when saving.
    */
   ArchiveIndex<String, ArchiveEntry> archives;
   Date lastSnapshotDate;
   boolean loaded;
   private CsvWriter csvWriter;
   private CsvWriter metadataWriter;

   public GlacierInventory() {
      this.archives = new ArchiveIndex<>();
      this.lastSnapshotDate = null;
      this.loaded = false;
      this.csvWriter = new CsvWriter();
      // The ';' separator for metadata matches the metadataParser used by loadDump, so a saved
      // metadata cell can be split again on load.
      this.metadataWriter = new CsvWriter(';');
   }

   /**
    * Writes every indexed entry as one UTF-8 line through ArchiveWriter; on an IOException it logs
    * and returns false, and the file may already hold the lines written before the failure.
    */
   public final boolean save(File dumpFile) {
      Writer writer = null;
      OutputStream os = null;

      try {
         os = new FileOutputStream(dumpFile);
         writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
         this.archives.visit(new GlacierInventory.ArchiveWriter(writer));
         writer.close();
      } catch (IOException e) {
         LOG.error(e);
         return false;
      } finally {
         // Closing the writer also closes the stream beneath it; the raw stream is closed directly
         // only when the writer was never built.
         if (writer != null) {
            try {
               writer.close();
            } catch (IOException e) {
            }
         } else if (os != null) {
            try {
               os.close();
            } catch (IOException e) {
            }
         }

      }

      return true;
   }

   /**
    * The site argument is not read here; numLines counts records so a failure can be logged with
    * its position.
    */
   public final boolean loadDump(SiteInfo site, File dumpFile) {
      CsvReader br = null;
      InputStream in = null;
      long numLines = 0L;

      try {
         LOG.info("Load Amazon Glacier dump from file " + dumpFile.getAbsolutePath());
         in = new FileInputStream(dumpFile);
         br = new CsvReader(new BufferedReader(new InputStreamReader(in, "UTF-8")));
         CsvParser metadataParser = new CsvParser(';');

         String[] record;
         while((record = br.readRecord()) != null) {
            ++numLines;
            // Records with any other cell count are skipped without a log entry.
            if (record.length == COL_DUMP_CSV_MAX) {
               ArchiveEntry newArchive = new ArchiveEntry();
               newArchive.setPath(record[COL_DUMP_CSV_KEY]);
               newArchive.archiveId = record[COL_DUMP_CSV_ARCHIVE_ID];

               try {
                  newArchive.size = Long.parseLong(record[COL_DUMP_CSV_LENGTH]);
               } catch (NumberFormatException e) {
                  LOG.error(e);
                  // A bad length drops the whole record, while a bad date below only leaves
                  // lastModified null and keeps it.
                  continue;
               }

               if (!record[COL_DUMP_CSV_LAST_MODIFIED].equals("")) {
                  try {
                     newArchive.lastModified = DateFormats.parseDate(record[COL_DUMP_CSV_LAST_MODIFIED]);
                  } catch (ParseException e) {
                     LOG.error(e);
                  }
               }

               // Every entry loaded from a dump starts at revision 1.
               newArchive.revision = 1;
               String[] metadataCells;
               // Each metadata cell is split at its first character with code 61; a key must be at
               // least one character long, so a cell beginning with that character is dropped.
               if (!record[COL_DUMP_CSV_METADATA].equals("") && (metadataCells = metadataParser.parseLine(record[COL_DUMP_CSV_METADATA])) != null) {
                  for(int i = 0; i < metadataCells.length; ++i) {
                     String kv = metadataCells[i];
                     if (kv != null) {
                        int index = kv.indexOf(61);
                        if (index > 0) {
                           newArchive.putMetadata(kv.substring(0, index), kv.substring(index + 1));
                        }
                     }
                  }
               }

               // Routing through addEntry means a dumped path may be stored with a ".duplicated"
               // suffix or in the trash placeholder if it clashes with an entry already indexed.
               this.addEntry(newArchive.path, newArchive);
            }
         }

         LOG.info("Load Amazon Glacier dump successfully with line number " + numLines);
      } catch (Exception e) {
         LOG.info("Exception happens when loading Amazon Glacier dump on line " + numLines);
         LOG.error(e);
         return false;
      } finally {
         if (br != null) {
            try {
               br.close();
            } catch (IOException e) {
            }
         } else if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
            }
         }

      }

      return true;
   }

   public final boolean loadCsvSnapshot(SiteInfo site, File csvFile) {
      CsvParser parser = new CsvParser();
      CsvParser metadataParser = new CsvParser(';');
      BufferedReader br = null;
      InputStream in = null;
      long numLines = 0L;

      try {
         LOG.info("Load Amazon Glacier CSV snapshot for site " + site.getName() + " from file " + csvFile.getAbsolutePath());
         LOG.info("Amazon Glacier CSV snapshot size: " + csvFile.length());
         in = new FileInputStream(csvFile);
         br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
         // the first line is the CSV header
         boolean first = true;

         String line;
         while((line = br.readLine()) != null) {
            ++numLines;
            if (first) {
               first = false;
            } else {
               String[] cells;
               // Each physical line is parsed alone, and rows that do not split into exactly five
               // cells are skipped.
               if ((cells = parser.parseLine(line)) != null && cells.length == COL_GLACIER_CSV_MAX) {
                  ArchiveEntry newArchive = new ArchiveEntry();

                  try {
                     // A creation date that fails to parse is logged and left null; the row is
                     // still used.
                     newArchive.creationDate = DateFormats.parseIsoDate(cells[COL_GLACIER_CSV_CREATION_DATE]);
                  } catch (ParseException e) {
                     LOG.error(e);
                  }

                  newArchive.archiveId = cells[COL_GLACIER_CSV_ARCHIVE_ID];

                  try {
                     newArchive.size = Long.parseLong(cells[COL_GLACIER_CSV_SIZE]);
                  } catch (NumberFormatException e) {
                     LOG.error(e);
                     // A size that is not a valid long drops the row.
                     continue;
                  }

                  newArchive.checksum = cells[COL_GLACIER_CSV_SHA256_TREEHASH];
                  String archiveDescription;
                  // The description formats are tried in this order and the first that returns
                  // true sets the path; the order matters because parseXmlLine can set a path and
                  // still return false.
                  if ((archiveDescription = cells[COL_GLACIER_CSV_ARCHIVE_DESCRIPTION]) != null
                        && !parseKeyValueLine(archiveDescription, newArchive, metadataParser)
                        && !parseJsonLine(archiveDescription, newArchive, parser)
                        && !parseXmlLine(archiveDescription, newArchive)) {
                     boolean canParsed;
                     int finalJsonPart;
                     // Last fallback for descriptions such as {"path": "a/b.txt", "x": 1}: the
                     // path is the text between the prefix and the first "\", \"" after it, here
                     // a/b.txt.
                     if (archiveDescription.startsWith("{\"path\": \"") && archiveDescription.endsWith("}") && (finalJsonPart = archiveDescription.indexOf("\", \"", "{\"path\": \"".length())) > 0) {
                        newArchive.setPath(archiveDescription.substring("{\"path\": \"".length(), finalJsonPart));
                        canParsed = true;
                     } else {
                        canParsed = false;
                     }

                     if (!canParsed) {
                        // An unrecognized description is kept as metadata so it survives into the
                        // dump.
                        newArchive.putMetadata("description", archiveDescription);
                     }
                  }

                  // With no path recovered, the archive ID becomes the path, so the entry still
                  // gets a unique key in the index.
                  if (newArchive.path == null || newArchive.path.equals("")) {
                     newArchive.setPath(newArchive.archiveId);
                  }

                  if (newArchive.path != null) {
                     this.addEntry(newArchive.path, newArchive);
                  }
               }
            }
         }

         LOG.info("Load Amazon Glacier CSV snapshot successfully with line number " + numLines);
      } catch (Exception e) {
         LOG.error("Exception happens when loading Amazon Glacier CSV snapshot on line " + numLines);
         LOG.error(e);
         return false;
      } finally {
         if (br != null) {
            try {
               br.close();
            } catch (IOException e) {
            }
         } else if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
            }
         }

      }

      return true;
   }

   /**
    * Handles descriptions like key=/docs/a.txt;owner=x: the cells are split with the ';' parser,
    * the first gives the path and the rest become metadata, so here the path is /docs/a.txt and
    * owner maps to x. Fewer than two cells, for example key=/docs/a.txt alone, returns false and
    * leaves the entry untouched.
    */
   private static boolean parseKeyValueLine(final String line, final ArchiveEntry entry, final CsvParser parser) {
      try {
         if (!line.startsWith("key=")) {
            return false;
         } else {
            String[] cells;
            if ((cells = parser.parseLine(line)).length < 2) {
               return false;
            } else {
               String path = cells[0].substring("key".length() + 1);
               // A path without a leading slash is treated as encoded and turned into text from
               // DateFormats.decodeToBytes read as UTF-8; if that conversion throws, the encoded
               // text is kept as the path.
               if (!path.startsWith("/")) {
                  byte[] bytes = DateFormats.decodeToBytes(path);

                  try {
                     path = new String(bytes, "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                  }
               }

               entry.setPath(path);

               for(int i = 1; i < cells.length; ++i) {
                  String cell;
                  int index;
                  // Metadata cells need an '=' after at least one key character; others are
                  // skipped.
                  if ((cell = cells[i]) != null && (index = cell.indexOf("=")) > 0) {
                     entry.putMetadata(cell.substring(0, index), cell.substring(index + 1));
                  }
               }

               return true;
            }
         }
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Accepts only text wrapped in braces whose first cell after stripping them starts with
    * Path":"; the path is the rest of that cell with the two listed character sequences replaced
    * as written.
    */
   private static boolean parseJsonLine(final String line, final ArchiveEntry entry, final CsvParser parser) {
      try {
         if (line.startsWith("{\"Path") && line.endsWith("}")) {
            String[] cells;
            if ((cells = parser.parseLine(line.substring(1, line.length() - 1))) != null && cells.length >= 2 && cells[0].startsWith("Path\":\"")) {
               String path = cells[0].substring("Path\":\"".length());
               if (path != null) {
                  path = StringUtils.replace(path, "+AF8+", "_");
                  path = StringUtils.replace(path, "+AF8-", "-");
               }

               entry.setPath(path);

               // The modification date is optional and read only from the second cell; a date that
               // fails to parse is logged, and the method still returns true because the path was
               // set.
               if (cells[1].startsWith("UTCDateModified\":\"")) {
                  path = cells[1].substring("UTCDateModified\":\"".length());

                  try {
                     entry.lastModified = DateFormats.parseUtcDate(path);
                  } catch (ParseException e) {
                     LOG.error(e);
                  }
               }

               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      } catch (IOException e) {
         return false;
      }
   }

   private static String decodeUtf8(final String b64Text) throws UnsupportedEncodingException {
      byte[] bytes = DateFormats.decodeToBytes(b64Text);
      return new String(bytes, "UTF-8");
   }

   /**
    * Recognizes two tag layouts, each matched with indexOf on the first occurrence of a tag. The
    * path is decoded and set before the date is checked, so a missing or unparseable date returns
    * false while leaving that path on the entry.
    */
   private static boolean parseXmlLine(final String line, final ArchiveEntry entry) {
      int index1;
      int index2;
      int fmtVer;
      if (line.startsWith("<ArchiveMetadata>")) {
         index1 = line.indexOf("<Path>");
         index2 = line.indexOf("</Path>");
         if (index1 > 0 && index2 > index1) {
            String text;
            try {
               text = line.substring(index1 + "<Path>".length(), index2);
               entry.setPath(decodeUtf8(text));
            } catch (UnsupportedEncodingException e) {
               return false;
            }

            index1 = line.indexOf("<LastModified>");
            index2 = line.indexOf("</LastModified>");
            if (index1 > 0 && index2 > index1) {
               text = line.substring(index1 + "<LastModified>".length(), index2);

               try {
                  entry.lastModified = DateFormats.parseIsoDate(text);
               } catch (ParseException e) {
                  return false;
               }

               return true;
            }
         }
      } else if (line.startsWith("<m>")) {
         index1 = line.indexOf("<v>");
         index2 = line.indexOf("</v>");
         // Requires a non-empty version between <v> and </v>; ArgUtil.parseInt gives -1 for
         // unreadable text, which fails the check below, as does any version under 2.
         if (index1 > 0 && index2 - index1 - "<v>".length() > 0) {
            String text = line.substring(index1 + "<v>".length(), index2);
            fmtVer = ArgUtil.parseInt(text, -1);
            if (fmtVer >= 2) {
               index1 = line.indexOf("<p>");
               index2 = line.indexOf("</p>");
               // In this layout a missing <p> pair is rejected before the entry is touched, unlike
               // a missing <lm> pair further down.
               if (index1 <= 0 || index2 <= index1) {
                  return false;
               }

               text = line.substring(index1 + "<p>".length(), index2);

               try {
                  entry.setPath(decodeUtf8(text));
               } catch (UnsupportedEncodingException e) {
                  return false;
               }

               index1 = line.indexOf("<lm>");
               index2 = line.indexOf("</lm>");
               if (index1 > 0 && index2 > index1) {
                  text = line.substring(index1 + "<lm>".length(), index2);

                  try {
                     entry.lastModified = DateFormats.parseUtcDate(text);
                  } catch (ParseException e) {
                     return false;
                  }

                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Adds the entry under its normalized key. A file key already taken by another archive gets a
    * numbered ".duplicated" suffix; a folder key taken by another archive is moved to a trash
    * placeholder, in which case false is returned.
    */
   public final boolean addEntry(String key, final ArchiveEntry entry) {
      key = AbstractStorageProvider.normalizeKey(key);
      boolean isDuplicatedName = false;
      boolean isFolder = false;
      String path;
      int count;
      ArchiveEntry oldEntry;
      // Keys not ending in '/' are files: the loop tries key, then key.duplicated1,
      // key.duplicated2, and so on, always suffixing the original key. For example, if a.txt is
      // held by archive X and a.txt.duplicated1 by archive Z, an entry from archive Y lands on
      // a.txt.duplicated2; an entry from X itself stops at a.txt and replaces it.
      if (!key.endsWith("/")) {
         path = key;

         // A slot whose entry is missing or has a null archive ID counts as taken by another
         // archive, so the loop moves on to the next suffix.
         for(count = 1; this.archives.containsKey(path) && ((oldEntry = this.archives.get(path)) == null || oldEntry.archiveId == null || !oldEntry.archiveId.equals(entry.archiveId)); ++count) {
            isDuplicatedName = true;
            path = key + ".duplicated" + String.valueOf(count);
         }
      } else {
         isFolder = true;
         path = null;
         // For folders only a non-null, different archive ID counts as a clash; a folder entry
         // with no archive ID is simply overwritten.
         if ((oldEntry = this.archives.get(key)) != null && oldEntry.archiveId != null && !oldEntry.archiveId.equals(entry.archiveId)) {
            path = "/.trash/duplicated_folder_placeholder_" + entry.archiveId;
            isDuplicatedName = true;
         }
      }

      if (isDuplicatedName) {
         entry.setPath(path);
      } else {
         entry.setPath(key);
      }

      this.archives.put(entry.path, entry);
      // Only a folder moved to the trash placeholder reports false; renamed files still return
      // true.
      return !(isFolder && isDuplicatedName);
   }

   /**
    * Turns one entry into a dump line whose columns and formats loadDump reads back, writing
    * absent path, archive ID or date as empty cells.
    */
   final class ArchiveWriter implements ArchiveVisitor {
      private Writer writer = null;

      public ArchiveWriter(Writer writer) {
         this.writer = writer;
      }

      private static String nullToEmpty(String str) {
         return str == null?"":str;
      }

      public final void accept(Object obj) throws IOException {
         ArchiveEntry entry = (ArchiveEntry)obj;
         if (entry != null) {
            String[] cells = new String[COL_DUMP_CSV_MAX];
            cells[COL_DUMP_CSV_KEY] = nullToEmpty(entry.path);
            if (entry.lastModified == null) {
               cells[COL_DUMP_CSV_LAST_MODIFIED] = "";
            } else {
               cells[COL_DUMP_CSV_LAST_MODIFIED] = DateFormats.formatDate(entry.lastModified);
            }

            cells[COL_DUMP_CSV_LENGTH] = String.valueOf(entry.size);
            cells[COL_DUMP_CSV_ARCHIVE_ID] = nullToEmpty(entry.archiveId);
            // Metadata pairs are joined as key=value cells by the ';' writer, which is the same
            // form loadDump splits again.
            String[] metadataKV = new String[entry.metadata().size()];
            int i = 0;

            for (Map.Entry kv : (Set<Map.Entry>) entry.metadata().entrySet()) {
               metadataKV[i] = kv.getKey() + "=" + kv.getValue();
               ++i;
            }

            cells[COL_DUMP_CSV_METADATA] = GlacierInventory.this.metadataWriter.toCsv(metadataKV);

            try {
               // Each entry ends with a single newline, matching the one-record-per-line reading
               // in loadDump.
               this.writer.write(GlacierInventory.this.csvWriter.toCsv(cells));
               this.writer.write("\n");
            } catch (IOException e) {
               throw e;
            }
         }
      }
   }
}
