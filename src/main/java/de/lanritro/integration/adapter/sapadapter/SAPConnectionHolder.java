package de.lanritro.integration.adapter.sapadapter;

import com.sap.mw.jco.JCO;

import de.lanritro.integration.engine.context.api.CloseableContextParameter;
import de.lanritro.integration.logging.LogHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAPConnectionHolder implements CloseableContextParameter {
	/**
	 * for logging
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(SAPConnectionHolder.class);
	private JCO.Client myConnection = null;
	private boolean isClosed = false;
	private boolean usePool = false;

	/**
	 * constructor
	 * @param connection
	 * @param pool whether the connection is released to the pool instead of disconnected
	 */
	public SAPConnectionHolder(JCO.Client connection, boolean pool) {
		myConnection = connection;
		usePool = pool;
	}

	public void close() {
		LOGGER.debug("SAPConnectionHolder close: " + isClosed);
		if (!isClosed) {
			try {
				if(!usePool) {
					myConnection.disconnect();
				} else {
					JCO.releaseClient(myConnection);
				}
				
			} catch (Exception e) {
				LogHelper.generalError(e);
			}
			isClosed = true;
			LOGGER.debug("closed transactional connection");
		}
	}

	/**
	 * Disconnect from SAP system when object is handled by gc
	 */
	@Override
	protected void finalize() throws Throwable {
		// try to close() the connection
		this.close();
		super.finalize();
	}

	public JCO.Client getMyConnection() {
		return myConnection;
	}

	public void setMyConnection(JCO.Client myConnection) {
		this.myConnection = myConnection;
	}

}
