/*
 * Renders each cell of the transfer queue table from the TransferJob in that row. It picks
 * alignment, colours, icon, text and tooltip by column index, and for column 4 it returns a shared
 * JProgressBar instead of the label. Group data comes from the table's QueueTableModel, whose
 * taskModel maps a job's taskId to its TaskGroup; multi-upload child jobs (and, for the source
 * column, checksum jobs) borrow their group's representative job for path display. Colours depend
 * on selection, table focus, the queue panel's popup menu and the per-thread colours from
 * AppSettings. Any exception while rendering is logged and the label is returned as it stands.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible to render cell in Table.
 * 
 */
public class TaskCellRenderer extends DefaultTableCellRenderer {
    /**
     * Receives the exceptions caught in getTableCellRendererComponent, so a bad row is logged
     * instead of breaking the painting of the table.
     */
    private static Log LOG = LogFactory.getLog(TaskCellRenderer.class);

    private JTable table;
    /**
     * Created lazily on the first column-4 render and reused for every progress cell, so its
     * string, value and border flag must be reset on each call.
     */
    private JProgressBar progressBar = null;
    /**
     * Background for odd rows; even rows keep the table's own background.
     */
    private Color stripeColor = new Color(243, 246, 250);

    /**
     * Removes the label border so cells draw flush with the grid.
     */
    TaskCellRenderer(JTable table) {
        this.table = table;
        this.setBorder(null);
    }

    /**
     * Every text set also becomes the tooltip, so the full text shows on hover; code that wants
     * another tooltip must set it after calling setText.
     */
    @Override
    public void setText(String text) {
        super.setText(text);
        this.setToolTipText(text);
    }

    /**
     * Alternates by row index: rows 0, 2, 4 take the table background and rows 1, 3, 5 take
     * stripeColor.
     */
    private void setStripedBackground(JTable table, int row) {
        if (row % 2 == 0) {
            this.setBackground(table.getBackground());
        } else {
            setBackground(stripeColor);
        }
    }

    /**
     * Scales a 0..1 ratio to a whole percent by truncation: 0.999 gives 99, not 100.
     */
    private static final int toPercent(double value) {
        return (int) (value * 100);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        try {
            // Casting null succeeds in Java, so the null check after the cast still catches empty
            // cells.
            TransferJob job = (TransferJob) value;
            if (value == null) {
                this.setIcon(null);
                this.setText("");
                return this;
            }
            // The group is looked up only for jobs that belong to a task group; columns 2, 4 and 9
            // handle a null group.
            TaskGroup group = null;
            if (job.taskId != null) {
                QueueTableModel model = (QueueTableModel) table.getModel();
                group = model.taskModel.findById(job.taskId);
            }
            // cell alignment per column
            if (column == 3) {
                setHorizontalAlignment(SwingConstants.TRAILING);
            } else {
                if (column == 1 || column == 0 || column == 6 || column == 7 || column == 8) {
                    setHorizontalAlignment(SwingConstants.CENTER);
                } else {
                    setHorizontalAlignment(SwingConstants.LEADING);
                }
            }

            if (!table.isRowSelected(row)) {
                if (column != 0) {
                    this.setForeground(table.getForeground());
                    this.setStripedBackground(table, row);
                } else {
                    this.setForeground(table.getForeground());
                    // The range check keeps getThreadColor within the configured labels; a
                    // negative threadIndex means no thread is assigned.
                    if (job.threadIndex >= 0 && job.threadIndex < AppSettings.getInstance().getLabelCount()) {
                        this.setBackground(AppSettings.getInstance().getThreadColor(job.threadIndex));
                    } else {
                        // no thread label for the job, use default stripe color
                        this.setStripedBackground(table, row);
                    }
                }
            } else {
                // Selected rows outside the status column: when the table has lost focus and the
                // popup menu is closed, the row shows the unfocused colour; while the popup is
                // open the selection colours stay, so the rows the menu acts on remain
                // highlighted.
                if (column != 0) {
                    if (!table.isFocusOwner()) {
                        if (AppContext.getInstance().queuePanel != null) {
                            if (!AppContext.getInstance().queuePanel.popupMenu.isShowing()) {
                                this.setForeground(table.getForeground());
                                this.setBackground(AppContext.tableRowUnfocusedColor);
                            } else {
                                this.setForeground(table.getSelectionForeground());
                                this.setBackground(table.getSelectionBackground());
                            }
                        } else {
                            this.setForeground(table.getSelectionForeground());
                            this.setBackground(table.getSelectionBackground());
                        }
                    } else {
                        this.setForeground(table.getSelectionForeground());
                        this.setBackground(table.getSelectionBackground());
                    }
                } else {
                    this.setForeground(table.getForeground());
                }
            }
            // Set on every call because the one renderer instance is shared by all cells and keeps
            // state between them.
            this.setFont(AppSettings.getInstance().getTableFont());

            // Status column shows only an icon; queued jobs with a schedule get the scheduled
            // icon, and any status other than transferring or queuing shares the fail icon.
            if (column == 0) {
                switch (job.status) {
                    case TransferJob.STATUS_TRANSFERING:
                        this.setIcon(AppContext.statusTransferringIcon);
                        break;
                    case TransferJob.STATUS_QUEUING:
                        if (job.getSchedule() != null) {
                            this.setIcon(AppContext.statusScheduledIcon);
                        } else {
                            this.setIcon(AppContext.statusQueuingIcon);
                        }
                        break;
                    case TransferJob.STATUS_FAIL:
                        this.setIcon(AppContext.statusFailIcon);
                        break;
                    default:
                        this.setIcon(AppContext.statusFailIcon);
                }
                // Text is cleared before the tooltip is set, because setText would otherwise
                // overwrite the tooltip.
                this.setText("");

                // A running job with a thread gets a tooltip with both description and status, and
                // its thread colour replaces whatever background was chosen above, even on a
                // selected row.
                if (job.status == TransferJob.STATUS_TRANSFERING && job.threadIndex >= 0) {
                    this.setToolTipText(job.getDescription() + "; " + job.getStatusText());
                    this.setBackground(AppSettings.getInstance().getThreadColor(job.threadIndex));
                } else {
                    this.setToolTipText(job.getStatusText());
                    // On a selected row the status cell uses the plain table background instead of
                    // the selection colour.
                    if (table.isRowSelected(row)) this.setBackground(table.getBackground()); // else the stripe or thread colour set above
                }
            } else if (column == 2) {
                this.setIcon(null);
                this.setText("");
                // Jobs without a source only show something when they are multi-upload children or
                // checksum jobs whose group has a representative; that job's source is shown
                // instead, and every other case leaves the cell blank.
                if (job.source == null) {
                    if (job.type == TransferJob.EXTENSION_MULTI_UPLOAD_CHILD || job.type == TransferJob.EXTENSION_COMPUTE_CHECKSUM) {
                        if (group != null) {
                            if (group.representative != null) {
                                job = group.representative;
                            } else {
                                return this;
                            }
                        } else {
                            return this;
                        }
                    } else {
                        return this;
                    }
                }
                // setValue picks the icon from the entry type, so the source is passed as an
                // object rather than as text.
                setValue(job.source);
            } else if (column == 1) {
                // Moves overlay the move icon on the base arrow through CsvParser.combineIcons;
                // downloads with a range use the child arrow first; sync and delete have fixed
                // icons, and any other direction falls back to the chmod icon.
                switch (job.getDirection()) {
                    case TransferJob.DIRECTION_DOWNLOAD:
                        if (job.getRange() != null) {
                            this.setIcon(AppContext.arrowDownChildIcon);
                        } else if (job.isMove()) {
                            this.setIcon(CsvParser.combineIcons(AppContext.arrowDownIcon, AppContext.arrowMoveFgIcon));
                        } else {
                            this.setIcon(AppContext.arrowDownIcon);
                        }
                        break;
                    case TransferJob.DIRECTION_UPLOAD:
                        if (job.type == TransferJob.EXTENSION_MULTI_UPLOAD_CHILD) {
                            this.setIcon(AppContext.arrowUpChildIcon);
                        } else if (job.isMove()) {
                            this.setIcon(CsvParser.combineIcons(AppContext.arrowUpIcon, AppContext.arrowMoveFgIcon));
                        } else {
                            this.setIcon(AppContext.arrowUpIcon);
                        }
                        break;
                    case TransferJob.DIRECTION_LOCAL:
                        if (job.isMove()) {
                            this.setIcon(CsvParser.combineIcons(AppContext.arrowLocalIcon, AppContext.arrowMoveFgIcon));
                        } else {
                            this.setIcon(AppContext.arrowLocalIcon);
                        }
                        break;
                    case TransferJob.DIRECTION_FXP:
                        if (job.isMove()) {
                            this.setIcon(CsvParser.combineIcons(AppContext.arrowFxpIcon, AppContext.arrowMoveFgIcon));
                        } else {
                            this.setIcon(AppContext.arrowFxpIcon);
                        }
                        break;
                    case TransferJob.DIRECTION_SYNC:
                        this.setIcon(AppContext.arrowSyncIcon);
                        break;
                    case TransferJob.DIRECTION_DELETE:
                        this.setIcon(AppContext.dirDeleteIcon);
                        break;
                    default:
                        this.setIcon(AppContext.chmodIcon);
                }
                this.setText("");
                this.setToolTipText(job.getDescription());
            } else if (column == 9) {
                this.setIcon(null);
                this.setText("");
                // Target column: multi-upload children show the representative's target path, and
                // a missing group or representative leaves the cell blank; delete jobs never show
                // a target.
                if (job.type == TransferJob.EXTENSION_MULTI_UPLOAD_CHILD) {
                    if (group != null) {
                        if (group.representative != null) {
                            if (group.representative.target != null) {
                                this.setValue(group.representative.target.getDisplayPath());
                            }
                        } else {
                            return this;
                        }
                    } else {
                        return this;
                    }
                } else {
                    if (job.target != null && !(job.isDelete())) {
                        this.setText(job.target.getDisplayPath());
                    } else {
                        this.setText("");
                    }
                }
            } else if (column == 10) {
                this.setIcon(null);
                // Description column shows the job's description text, which setText also copies
                // into the tooltip.
                this.setText(job.getDescription());
            } else if (column == 4) {
                if (progressBar == null) {
                    progressBar = new JProgressBar();
                    progressBar.setStringPainted(true);
                    progressBar.setMinimum(0);
                    progressBar.setMaximum(100);
                    progressBar.setBackground(table.getBackground());
                }
                // Clears the state left by the previous cell, since the bar is shared across rows.
                progressBar.setString(null);
                progressBar.setValue(0);
                short direction = job.getDirection();
                // A running FXP job shows its percent with an "%->" suffix; a ratio of 0.42 gives
                // "42%->".
                if (job.status == TransferJob.STATUS_TRANSFERING && direction == TransferJob.DIRECTION_FXP) {
                    if (!table.isRowSelected(row)) {
                        // The border is painted only on selected rows, so unselected bars blend
                        // into the row.
                        progressBar.setBorderPainted(false);
                    } else {
                        progressBar.setBorderPainted(true);
                    }
                    if (job.status == TransferJob.STATUS_TRANSFERING) {
                        progressBar.setValue(toPercent(job.getProgressRatio((QueueTableModel) table.getModel())));
                        progressBar.setString(progressBar.getValue() + "%->");
                    } else {
                        progressBar.setValue(toPercent(job.getProgressRatio((QueueTableModel) table.getModel())));
                        progressBar.setString(null);
                    }
                } else {
                    if (!table.isRowSelected(row)) {
                        progressBar.setBorderPainted(false);
                    } else {
                        progressBar.setBorderPainted(true);
                    }
                    // A multi-upload parent takes its ratio from the group, which counts the items
                    // of its dependency groups as well; a group with total 4, remaining 1 and no
                    // dependencies gives 3/4, shown as 75.
                    if (job.type == TransferJob.EXTENSION_MULTI_UPLOAD_PARENT) {
                        if (group != null) {
                            progressBar.setString(null);
                            progressBar.setValue(toPercent(group.getProgressRatio((QueueTableModel) table.getModel())));
                        } else {
                            progressBar.setString(null);
                            progressBar.setValue(0);
                        }
                    } else {
                        // A running upload that has not sent a byte and has no start offset
                        // returns at 0 before the ratio is asked; a non-child job whose target
                        // site reports preparing shows the localized "preparing" text instead of a
                        // percent.
                        if (job.status == TransferJob.STATUS_TRANSFERING && direction == TransferJob.DIRECTION_UPLOAD) {
                            if (job.bytesTransferred == 0 && job.startOffset == 0) {
                                if (job.type == TransferJob.EXTENSION_MULTI_UPLOAD_CHILD) {
                                    progressBar.setValue(0);
                                } else if (((SiteInfo) job.target.getSite()).isPreparing()) {
                                    progressBar.setString(Messages.get("preparing"));
                                    progressBar.setValue(0);
                                }
                                return progressBar;
                            }
                        }
                        // A running local job whose target is archiving shows the localized
                        // "archiving" text at 0 and returns early.
                        if (job.status == TransferJob.STATUS_TRANSFERING && direction == TransferJob.DIRECTION_LOCAL) {
                            if (job.target.isArchiving()) {
                                progressBar.setString(Messages.get("archiving"));
                                progressBar.setValue(0);
                                return progressBar;
                            }
                        }
                        if (job.status == TransferJob.STATUS_TRANSFERING) {
                        }
                        // A null string lets the JProgressBar paint its own percent text from the
                        // value.
                        progressBar.setString(null);
                        progressBar.setValue(toPercent(job.getProgressRatio((QueueTableModel) table.getModel())));
                    }
                }
                return progressBar;
            } else if (column == 5) {
                this.setIcon(null);
                double speed;
                // Speed is bytes moved since the start offset divided by elapsed milliseconds,
                // times 1000: 5,000,000 bytes over 2,000 ms gives 2,500,000 bytes per second,
                // formatted by TableUtils.formatSize. A job with no start time gets -1 and stays
                // blank; zero elapsed time gives 0 instead of dividing by zero; FXP jobs never
                // show a speed.
                if (job.status != TransferJob.STATUS_TRANSFERING) {
                    this.setText("");
                } else {
                    if (job.startMillis == 0) {
                        speed = -1;
                    } else {
                        long bytes = job.bytesTransferred - job.startOffset;
                        long elapsedTime = job.lastProgressMillis - job.startMillis;
                        if (elapsedTime == 0) {
                            speed = 0;
                        } else {
                            speed = (double) bytes / elapsedTime * 1000.0;
                        }
                    }
                    if (speed < 0 || job.getDirection() == TransferJob.DIRECTION_FXP) {
                        this.setText("");
                    } else {
                        this.setText(TableUtils.formatSize(Math.round(speed)) + "/s");
                    }
                }
            } else if (column == 7) {
                this.setIcon(null);
                // Elapsed time runs to the last progress time, or to the current clock while no
                // progress has been recorded; a negative span stays blank, and milliseconds become
                // seconds for formatDuration.
                if (job.status != TransferJob.STATUS_TRANSFERING || job.startMillis == 0) {
                    this.setText("");
                } else {
                    long elapsedTime;
                    if (job.lastProgressMillis > 0) {
                        elapsedTime = job.lastProgressMillis - job.startMillis;
                    } else {
                        long now = System.currentTimeMillis();
                        elapsedTime = now - job.startMillis;
                    }
                    if (elapsedTime < 0) {
                        this.setText("");
                    } else {
                        this.setText(TableUtils.formatDuration(elapsedTime / 1000.0));
                    }
                }
            } else if (column == 6) {
                this.setIcon(null);
                if (job.status != TransferJob.STATUS_TRANSFERING) {
                    this.setText("");
                } else {
                    // Remaining seconds are (bytes left / 1000) times elapsed milliseconds divided
                    // by session bytes: 6,000,000 bytes left, 4,000 ms elapsed and 2,000,000
                    // session bytes give 12 seconds. Zero session bytes stays blank, which also
                    // avoids dividing by zero.
                    if (job.sessionBytes == 0) {
                        this.setText("");
                    } else {
                        long elapsedTime = job.lastProgressMillis - job.startMillis;
                        if (elapsedTime < 0) {
                            this.setText("");
                        } else {
                            long fileLength = job.getFileLength((QueueTableModel) table.getModel());
                            long bytes = fileLength - job.bytesTransferred;
                            double timeRemaining = (bytes / 1000.0) * elapsedTime / job.sessionBytes;
                            this.setText(TableUtils.formatDuration(timeRemaining));
                        }
                    }
                }
            } else if (column == 3) {
                this.setIcon(null);
                // A length of -1 stands for an unknown size and leaves the cell blank.
                long size = job.getFileLength((QueueTableModel) table.getModel());
                if (size == -1) {
                    this.setText("");
                } else {
                    this.setText(TableUtils.formatSize(size));
                }
            } else if (column == 8) {
                this.setIcon(null);
                // Zero attempts shows nothing, so only retried jobs show a count.
                int attempts = job.attempts;
                this.setText(attempts > 0 ? String.valueOf(attempts) : "");
            } else {
                // Remaining columns fall back to setValue on the row value itself.
                setValue(value);
            }
            return this;
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        }
        return this;
    }

    /**
     * The icon is cleared first so the default path does not keep the previous cell's icon; remote
     * entries of type 0 get a folder icon looked up by path, links get the link icon, other
     * entries and queue files get an icon for the file, and any other value uses the default
     * string rendering.
     */
    @Override
    public void setValue(Object value) {
        this.setIcon(null);
        if (value instanceof RemoteEntry) {
            RemoteEntry file = ((RemoteEntry) value);
            String name = file.getName();
            String path = file.getPath();
            this.setText(name);
            Icon icon;
            if (file.getType() == 0) {
                icon = AppContext.getInstance().getIconProvider().getFolderIcon(path);
            } else {
                if (file.isLink()) {
                    icon = AppContext.getInstance().getIconProvider().getLinkIcon();
                } else {
                    icon = AppContext.getInstance().getIconProvider().getIcon(file);
                }
            }
            this.setIcon(icon);
        } else if (value instanceof QueueFile) {
            QueueFile file = (QueueFile) value;
            this.setText(file.getName());
            this.setIcon(AppContext.getInstance().getIconProvider().getIcon(file));
        } else {
            super.setValue(value);
        }
    }
}
