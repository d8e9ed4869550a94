package org.priratra.hdms.commons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.priratra.hdms.util.db.DbUtils;

/**
 * Optional child cause for exceptions.
 * <p>
 */
public class NestedException extends Exception {

	private NestedException _childException;

	private long _importDetailId;

	/**
	 * Maximum length of the saved message.
	 */
	final static int MAX_LEN = 500;

	/**
	 * Constructs a NestedException
	 * 
	 * @param aId
	 *            the import_detail_id that Record or Column we are attaching
	 *            error to.
	 * @param aMessage
	 *            the text of the issue
	 */
	public NestedException(long aId, String aMessage) {
		super(aMessage);
		_importDetailId = aId;
	}

	/**
	 * Constructs a NestedException
	 * 
	 * @param aId
	 *            the import_detail_id that Record or Column we are attaching
	 *            error to.
	 * @param aMessage
	 *            the text of the current issue
	 * @param aChildException
	 *            the child exception saved after this one
	 */
	public NestedException(long aId, String aMessage,
			NestedException aChildException) {
		this(aId, aMessage);
		_childException = aChildException;
	}

	/**
	 * Saves this and any child errors with the given update statement.
	 * 
	 * The message is limited to 500 characters.
	 * 
	 * @param aConn
	 *            the connection
	 * @param aUpdateSql
	 *            the update statement to run, taking the message and the
	 *            import_detail_id as parameters
	 * @throws SQLException
	 *             if sql error occurs
	 */
	public void saveException(Connection aConn, String aUpdateSql)
			throws SQLException {
		PreparedStatement update = null;
		try {

			// Each exception in the chain prepares and closes its own statement from the same SQL.
			update = aConn.prepareStatement(aUpdateSql);
			update.clearParameters();

			String msg = super.getMessage();

			// Only the first 500 characters are saved. A null message is passed through as null.
			if (msg != null && msg.length() > MAX_LEN) {
				msg = msg.substring(0, MAX_LEN);
			}

			// The SQL must place the message placeholder first and the import_detail_id
			// placeholder second.
			update.setString(1, msg);
			update.setLong(2, _importDetailId);

			update.executeUpdate();
		} finally {
			DbUtils.close(update);
		}

		// Children are saved only after this exception's update succeeds. A failure here stops the
		// rest of the chain, and each level adds one recursive call.
		if (_childException != null) {
			_childException.saveException(aConn, aUpdateSql);
		}
	}

}
