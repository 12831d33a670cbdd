// Stand-in for the brap HTTP remoting library (no.tornado.brap, served by no registry), written from its callers.
package no.tornado.brap.exception;

/**
 * A remote call failed in transport (connection, HTTP status, serialization), not in the service.
 */
public class RemotingException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public RemotingException(String message)
	{
		super(message);
	}

	public RemotingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
