/*
 * Presents a list of cache behaviors, plus one extra default behavior, as a read-only table whose
 * cells are all display strings. Rows 0 to size-1 map to the list in order and the row after them
 * maps to the default behavior, so getRowCount, getBehavior and getValueAt must agree on that
 * size+1 layout. getTrustedSigners gathers signers from both the list and the default.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

final class CacheBehaviorTableModel extends DefaultTableModel {
	public static final int COL_PATH_PATTERN = 0;
	public static final int COL_TARGET_ORIGIN_ID = 1;
	public static final int COL_VIEWER_PROTOCOL_POLICY = 2;
	public static final int COL_FORWARD_QUERY_STRING = 3;
	public static final int COL_MIN_TTL = 4;
	public static final int COL_TRUSTED_SIGNERS = 5;
	public static final String[] COL_NAMES = {
			Messages.get("Path Pattern"), Messages.get("Origin"),
			Messages.get("Viewer Protocol Policy"),
			Messages.get("Forward Query String"), Messages.get("Min TTL"),
			Messages.get("Trusted Signers") };

	/**
	 * Shown as the last row, after every entry of behaviors.
	 */
	CacheBehavior defaultBehavior = new CacheBehavior();
	List<CacheBehavior> behaviors = new ArrayList<CacheBehavior>();

	@Override
	public final Class<?> getColumnClass(final int col) {
		return String.class;
	}

	/**
	 * Maps a row index to its behavior: with 2 behaviors, rows 0 and 1 return list entries, row 2
	 * returns the default, and row 3 or -1 returns null.
	 */
	public final CacheBehavior getBehavior(final int row) {
		if (row >= 0 && row < behaviors.size()) {
			return behaviors.get(row);
		} else if (row == behaviors.size()) {
			return defaultBehavior;
		}
		return null;
	}

	@Override
	public final int getColumnCount() {
		return COL_NAMES.length;
	}

	@Override
	public final String getColumnName(final int column) {
		return COL_NAMES[column];
	}

	@Override
	public final int getRowCount() {
		if (behaviors == null) {
			return 0;
		}
		// One more than the list size, for the trailing default row.
		return behaviors.size() + 1;
	}

	public final String[] getTrustedSigners() {
		// A set drops duplicates, so signers ["a","b"] and ["b"] yield two names; the array order
		// follows the hash set, not the rows.
		Set<String> signerSet = new HashSet<String>();

		for (int i = 0; i < behaviors.size(); i++) {
			CacheBehavior behavior = behaviors.get(i);
			if (behavior.trustedSigners != null) {
				for (int j = 0; j < behavior.trustedSigners.length; j++) {
					signerSet.add(behavior.trustedSigners[j]);
				}
			}
		}

		CacheBehavior behavior = defaultBehavior;
		if (behavior.trustedSigners != null) {
			for (int j = 0; j < behavior.trustedSigners.length; j++) {
				signerSet.add(behavior.trustedSigners[j]);
			}
		}
		return signerSet.toArray(new String[signerSet.size()]);
	}

	@Override
	public final Object getValueAt(final int row, final int col) {
		if (row >= 0 && row < behaviors.size() + 1) {
			CacheBehavior entry;
			if (row < behaviors.size()) {
				entry = behaviors.get(row);
			} else {
				entry = defaultBehavior;
			}

			switch (col) {
			case COL_PATH_PATTERN:
				// The default row shows a fixed label instead of its own path pattern.
				if (row == behaviors.size()) {
					return Messages.get("Default") + " (*)";
				} else {
					return entry.pathPattern;
				}
			case COL_TARGET_ORIGIN_ID:
				return entry.targetOriginId;
			case COL_VIEWER_PROTOCOL_POLICY:
				if (entry.viewerProtocolPolicy == CacheBehavior.ViewerProtocolPolicy.ALLOW_ALL) {
					return Messages.get("Allow All");
				} else if (entry.viewerProtocolPolicy == CacheBehavior.ViewerProtocolPolicy.HTTPS_ONLY) {
					return Messages.get("HTTPS Only");
				} else if (entry.viewerProtocolPolicy == CacheBehavior.ViewerProtocolPolicy.REDIRECT_TO_HTTPS) {
					return Messages.get("Redirect to HTTPS");
				}
				// A null or unlisted policy leaves the cell empty.
				return "";
			case COL_FORWARD_QUERY_STRING:
				if (entry.forwardQueryString) {
					return Messages.get("Yes");
				} else {
					return Messages.get("No");
				}
			case COL_MIN_TTL:
				if (entry.minTtl != null) {
					return entry.minTtl.toString();
				} else {
					return "";
				}
			case COL_TRUSTED_SIGNERS:
				// Joins signers with commas and no spaces, e.g. a, b, c become "a,b,c";
				// hasTrustedSigners in the loop test gives an empty cell when it reports none.
				String trustedSigners = "";
				for (int i = 0; entry.hasTrustedSigners()
						&& i < entry.trustedSigners.length; i++) {
					trustedSigners += entry.trustedSigners[i];
					if (i < entry.trustedSigners.length - 1) {
						trustedSigners += ",";
					}
				}
				return trustedSigners;
			}
		}
		// Out-of-range rows and unknown columns both give an empty string rather than null.
		return "";
	}

	@Override
	public final boolean isCellEditable(int row, int column) {
		return false;
	}
}
