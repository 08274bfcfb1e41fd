/*
 * Presents a list of origins as a read-only table of display strings, one row per origin in list
 * order, with no extra default row. Cells depend on the runtime type: S3Origin entries fill the
 * access-identity column and CustomOrigin entries fill protocol policy and the two ports, while
 * those columns stay empty for other types. addOrigin appends and refreshes the table, and
 * findS3Origin returns the first S3Origin in list order or null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

final class OriginTableModel extends DefaultTableModel {
	public static final int COL_DOMAIN_NAME = 0;
	public static final int COL_ORIGIN_ID = 1;
	public static final int COL_ORIGIN_TYPE = 2;
	public static final int COL_ORIGIN_ACCESS_IDENTITY = 3;
	public static final int COL_ORIGIN_PROTOCOL_POLICY = 4;
	public static final int COL_HTTPS_PORT = 5;
	public static final int COL_HTTP_PORT = 6;
	public static final String[] COL_NAMES = {
			Messages.get("Domain Name"), Messages.get("Origin ID"),
			Messages.get("Origin Type"), Messages.get("Origin Access Identity"),
			Messages.get("Origin Protocol Policy"), Messages.get("HTTPS port"),
			Messages.get("HTTP port") };

	/**
	 * Code that changes this list without addOrigin must fire its own table event for the view to
	 * update.
	 */
	List<Origin> origins = new ArrayList<Origin>();

	@Override
	public final String getColumnName(final int col) {
		return COL_NAMES[col];
	}

	@Override
	public final Class<?> getColumnClass(final int col) {
		return String.class;
	}

	@Override
	public final int getColumnCount() {
		return COL_NAMES.length;
	}

	@Override
	public final int getRowCount() {
		if (origins == null) {
			return 0;
		}
		return origins.size();
	}

	public final S3Origin findS3Origin() {
		if (origins == null) {
			return null;
		}
		for (int i = 0; i < origins.size(); i++) {
			Origin entry = origins.get(i);
			if (entry instanceof S3Origin) {
				return (S3Origin) entry;
			}
		}
		return null;
	}

	@Override
	public final Object getValueAt(final int row, final int col) {
		// An out-of-range row gives null, while an unknown column gives an empty string.
		if (row < 0 || row >= origins.size()) {
			return null;
		}
		Origin entry = origins.get(row);
		switch (col) {
		case COL_DOMAIN_NAME:
			return entry.domainName;
		case COL_ORIGIN_ID:
			if (entry.id == null) {
				return "";
			}
			return entry.id;
		case COL_ORIGIN_TYPE:
			if (entry instanceof S3Origin) {
				return Messages.get("S3 Origin");
			}
			if (entry instanceof CustomOrigin) {
				return Messages.get("Custom Origin");
			}
			return "";
		case COL_ORIGIN_ACCESS_IDENTITY:
			if (entry instanceof S3Origin) {
				S3Origin s3Entry = (S3Origin) entry;
				String originAccessIdentity = s3Entry.accessIdentity;
				if (originAccessIdentity != null) {
					// The checked prefix is 34 characters long, so substring(34) keeps only what
					// follows it; text without the prefix is shown unchanged.
					if (originAccessIdentity
							.startsWith("origin-access-identity/cloudfront/")) {
						originAccessIdentity = originAccessIdentity
								.substring(34);
					}
					return originAccessIdentity;
				}
				return "";
			}
			return "";
		case COL_ORIGIN_PROTOCOL_POLICY:
			if (entry instanceof CustomOrigin) {
				CustomOrigin customOriginEntry = (CustomOrigin) entry;
				CustomOrigin.OriginProtocolPolicy protocolPolicy = customOriginEntry.protocolPolicy;
				// A null policy, or one other than these two, shows an empty cell.
				if (protocolPolicy != null) {
					if (protocolPolicy.equals(CustomOrigin.OriginProtocolPolicy.HTTP_ONLY)) {
						return Messages.get("HTTP only");
					}
					if (protocolPolicy.equals(CustomOrigin.OriginProtocolPolicy.MATCH_VIEWER)) {
						return Messages.get("Match viewer");
					}
				}
			}
			return "";
		case COL_HTTPS_PORT:
			if (entry instanceof CustomOrigin) {
				CustomOrigin customOriginEntry = (CustomOrigin) entry;
				// Ports are shown as plain decimal text, e.g. 8080 becomes "8080".
				return Integer.toString(customOriginEntry.httpsPort);
			}
			return "";
		case COL_HTTP_PORT:
			if (entry instanceof CustomOrigin) {
				CustomOrigin customOriginEntry = (CustomOrigin) entry;
				return Integer.toString(customOriginEntry.httpPort);
			}
			return "";
		}
		return "";
	}

	public final void addOrigin(final Origin origin) {
		origins.add(origin);
		// Every addition refreshes the whole table rather than only the new row.
		fireTableDataChanged();
	}

	@Override
	public final boolean isCellEditable(int row, int column) {
		return false;
	}
}
