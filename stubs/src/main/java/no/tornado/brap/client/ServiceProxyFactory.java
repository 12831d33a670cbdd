// Stand-in for the brap HTTP remoting library (no.tornado.brap, served by no registry), written from its callers.
package no.tornado.brap.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import no.tornado.brap.exception.RemotingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Proxies an interface to a ProxyServlet at a URL. The request body is an int length, then the
 * serialized method name, parameter types, arguments and index of the streamed argument (-1 for none),
 * then that InputStream argument raw. The answer is the serialized result or thrown exception, or the
 * raw InputStream result; the RESULT_HEADER says which.
 */
public class ServiceProxyFactory
{
	public static final String RESULT_HEADER = "X-Brap-Result";
	public static final String RESULT_VALUE = "value";
	public static final String RESULT_EXCEPTION = "exception";
	public static final String RESULT_STREAM = "stream";

	@SuppressWarnings("unchecked")
	public static <T> T createProxy(Class<T> serviceInterface, HttpClient httpClient, String url)
	{
		return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface },
			new Invoker(serviceInterface, httpClient, url));
	}

	/**
	 * Reads serialized objects resolving classes by the given loader first.
	 */
	public static class LoaderObjectInputStream extends ObjectInputStream
	{
		private final ClassLoader _loader;

		public LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException
		{
			super(in);
			_loader = loader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			if (_loader != null) {
				try {
					return Class.forName(desc.getName(), false, _loader);
				} catch (ClassNotFoundException e) {
					// primitive types and classes the loader cannot see
				}
			}
			return super.resolveClass(desc);
		}
	}

	private static class Invoker implements InvocationHandler
	{
		private final Class<?> _serviceInterface;
		private final HttpClient _httpClient;
		private final String _url;

		Invoker(Class<?> serviceInterface, HttpClient httpClient, String url)
		{
			_serviceInterface = serviceInterface;
			_httpClient = httpClient;
			_url = url;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			if (method.getDeclaringClass() == Object.class) {
				if (method.getName().equals("equals")) {
					return proxy == args[0];
				}
				if (method.getName().equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				return "Proxy of " + _serviceInterface.getName() + " at " + _url;
			}

			Object[] sent = args == null ? new Object[0] : args.clone();
			int streamIndex = -1;
			for (int i = 0; i < sent.length; i++) {
				if (sent[i] instanceof InputStream) {
					if (streamIndex >= 0) {
						throw new RemotingException("Only one InputStream argument can be sent, " + method);
					}
					streamIndex = i;
					sent[i] = null;
				}
			}

			ByteArrayOutputStream head = new ByteArrayOutputStream();
			try {
				ObjectOutputStream out = new ObjectOutputStream(head);
				out.writeObject(method.getName());
				out.writeObject(method.getParameterTypes());
				out.writeObject(sent);
				out.writeInt(streamIndex);
				out.close();
			} catch (IOException e) {
				throw new RemotingException("Could not serialize the call of " + method.getName() + " to " + _url, e);
			}

			HttpPost post = new HttpPost(_url);
			post.setEntity(new CallEntity(head.toByteArray(), streamIndex < 0 ? null : (InputStream) args[streamIndex]));

			HttpResponse response;
			try {
				response = _httpClient.execute(post);
			} catch (IOException e) {
				post.abort();
				throw new RemotingException("Call of " + method.getName() + " to " + _url + " failed: " + e, e);
			}

			HttpEntity entity = response.getEntity();
			Header kind = response.getFirstHeader(RESULT_HEADER);
			if (response.getStatusLine().getStatusCode() != 200 || kind == null || entity == null) {
				consume(entity);
				throw new RemotingException("Call of " + method.getName() + " to " + _url + " answered "
					+ response.getStatusLine());
			}
			if (RESULT_STREAM.equals(kind.getValue())) {
				// closing the stream releases the connection
				return entity.getContent();
			}

			Object result;
			try {
				ObjectInputStream in = new LoaderObjectInputStream(entity.getContent(), _serviceInterface.getClassLoader());
				result = in.readObject();
			} catch (IOException e) {
				throw new RemotingException("Could not read the answer of " + method.getName() + " from " + _url, e);
			} catch (ClassNotFoundException e) {
				throw new RemotingException("Could not read the answer of " + method.getName() + " from " + _url, e);
			} finally {
				consume(entity);
			}

			if (RESULT_EXCEPTION.equals(kind.getValue())) {
				throw (Throwable) result;
			}
			return result;
		}

		private void consume(HttpEntity entity)
		{
			try {
				EntityUtils.consume(entity);
			} catch (IOException e) {
				// the connection is dropped anyway
			}
		}
	}

	/**
	 * The serialized call, then the InputStream argument if there is one.
	 */
	private static class CallEntity extends AbstractHttpEntity
	{
		private final byte[] _head;
		private final InputStream _stream;

		CallEntity(byte[] head, InputStream stream)
		{
			_head = head;
			_stream = stream;
			setContentType("application/x-java-serialized-object");
			setChunked(stream != null);
		}

		@Override
		public boolean isRepeatable()
		{
			return _stream == null;
		}

		@Override
		public long getContentLength()
		{
			return _stream == null ? 4 + _head.length : -1;
		}

		@Override
		public InputStream getContent() throws IOException
		{
			if (_stream != null) {
				throw new UnsupportedOperationException("A streamed call can only be written");
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeTo(bytes);
			return new ByteArrayInputStream(bytes.toByteArray());
		}

		@Override
		public void writeTo(OutputStream out) throws IOException
		{
			DataOutputStream data = new DataOutputStream(out);
			data.writeInt(_head.length);
			data.write(_head);
			if (_stream != null) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = _stream.read(buffer)) != -1) {
					data.write(buffer, 0, n);
				}
			}
			data.flush();
		}

		@Override
		public boolean isStreaming()
		{
			return _stream != null;
		}
	}
}
