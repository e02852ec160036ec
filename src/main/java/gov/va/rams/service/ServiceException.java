package gov.va.rams.service;

import javax.ejb.ApplicationException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

//This class is general errors safe to respond
//back to the client.
@ApplicationException
public class ServiceException extends WebApplicationException {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructors are private; callers use the factories. As an application exception, the
	 * container rethrows it as-is rather than wrapping it.
	 */
	private ServiceException(Status code) {
		super(code);
	}

	/**
	 * The cause is kept for logging only; the client still gets just the status.
	 */
	private ServiceException(Status code, Throwable cause) {
		super(cause, code);
	}

	public static WebApplicationException notFound() {
		return new ServiceException(Status.NOT_FOUND);
	}

	public static WebApplicationException notAuthorized() {
		return new ServiceException(Status.UNAUTHORIZED);
	}

	public static WebApplicationException forbidden() {
		return new ServiceException(Status.FORBIDDEN);
	}

	public static WebApplicationException fatal(Exception cause) {
		return new ServiceException(Status.INTERNAL_SERVER_ERROR, cause);
	}
}
