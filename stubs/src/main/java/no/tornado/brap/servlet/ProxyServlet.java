// Stand-in for the brap HTTP remoting library (no.tornado.brap, served by no registry), written from its callers.
package no.tornado.brap.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import no.tornado.brap.client.ServiceProxyFactory;
import no.tornado.brap.exception.RemotingException;

/**
 * Serves the calls of ServiceProxyFactory proxies on the object getService() returns (asked at each call).
 */
public abstract class ProxyServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(ProxyServlet.class.getName());

	protected ServletConfig servletConfig;

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		servletConfig = config;
	}

	protected abstract Object getService()
		throws ClassNotFoundException, IllegalAccessException, InstantiationException;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String name = null;
		Object result;
		boolean thrown = false;
		try {
			DataInputStream in = new DataInputStream(request.getInputStream());
			byte[] head = new byte[in.readInt()];
			in.readFully(head);

			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			ObjectInputStream call = new ServiceProxyFactory.LoaderObjectInputStream(new ByteArrayInputStream(head),
				loader != null ? loader : ProxyServlet.class.getClassLoader());
			name = (String) call.readObject();
			Class<?>[] types = (Class<?>[]) call.readObject();
			Object[] args = (Object[]) call.readObject();
			int streamIndex = call.readInt();
			if (streamIndex >= 0) {
				// the rest of the request body
				args[streamIndex] = in;
			}

			Object service = getService();
			if (service == null) {
				throw new IllegalStateException("No service at " + request.getRequestURI());
			}
			Method method = service.getClass().getMethod(name, types);
			try {
				method.setAccessible(true);
			} catch (RuntimeException e) {
				// public methods of public classes need no access
			}
			try {
				result = method.invoke(service, args);
			} catch (InvocationTargetException e) {
				result = e.getCause();
				thrown = true;
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, "Remote call " + name + " to " + request.getRequestURI() + " failed", e);
			result = new RemotingException("Remote call " + name + " to " + request.getRequestURI() + " failed: " + e, e);
			thrown = true;
		}

		if (!thrown && result instanceof InputStream) {
			response.setHeader(ServiceProxyFactory.RESULT_HEADER, ServiceProxyFactory.RESULT_STREAM);
			response.setContentType("application/octet-stream");
			InputStream stream = (InputStream) result;
			try {
				OutputStream out = response.getOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = stream.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				stream.close();
			}
			return;
		}

		byte[] bytes;
		try {
			bytes = serialize(result);
		} catch (IOException e) {
			LOG.log(Level.WARNING, "The answer to " + name + " could not be serialized", e);
			bytes = serialize(new RemotingException("The answer to " + name + " could not be serialized: " + e));
			thrown = true;
		}
		response.setHeader(ServiceProxyFactory.RESULT_HEADER,
			thrown ? ServiceProxyFactory.RESULT_EXCEPTION : ServiceProxyFactory.RESULT_VALUE);
		response.setContentType("application/x-java-serialized-object");
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
	}

	private static byte[] serialize(Object object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}
}
