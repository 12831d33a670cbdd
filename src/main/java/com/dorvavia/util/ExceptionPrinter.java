/*
 * Formats a throwable into a log block: a UTC timestamp, the current thread's hash code, an
 * optional user id in brackets, the full stack trace output, then one extra nested exception per
 * level, and finally an "ERROR END" line. printStackTraces does the nesting: it walks to the root
 * cause and then looks there for a wrapped exception. It tries known exception types first, then
 * any public no-argument getter, then any public field of a Throwable type, and recurses on the
 * first hit. The String overloads render into a StringWriter, and logException also echoes that
 * text to System.err.
 */
package com.dorvavia.util;

import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.WriteAbortedException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.UndeclaredThrowableException;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationException;
import java.rmi.server.ServerCloneException;
import java.security.PrivilegedActionException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

import javax.ejb.EJBException;
import javax.naming.NamingException;
import javax.servlet.ServletException;

/**
 * Functions for converting exceptions to more or less human readable string
 * buffers.
 */
@PublicApi
public class ExceptionPrinter {
	/**
	 * The quoted literal makes each formatted date begin with "ERROR", and the two trailing spaces
	 * separate it from the thread hash printed next.
	 */
	static ThreadLocalDateFormat DATE_FORMATTER = new ThreadLocalDateFormat(
			"'ERROR' yyMMdd HH:mm:ss.SSS  ", TimeUtil.UTC, Locale.US);

	public static void printException(PrintWriter aPw, String aUserIdString,
			Throwable aException) {
		aPw.print(DATE_FORMATTER.format(new Date()));

		// The thread's identity hash lets lines from one thread be matched up; it is not a thread
		// id or name.
		aPw.print((Thread.currentThread().hashCode()));

		if (aUserIdString != null) {
			aPw.print(" [");
			aPw.print(aUserIdString);
			aPw.print("]  ");
		} else {
			// Keeps the spacing before the stack trace the same as the bracketed user-id case.
			aPw.print("  ");
		}

		printStackTraces(aPw, aException);
		aPw.println("ERROR END");
		// Flush so the whole block reaches the underlying writer even when the caller never
		// flushes.
		aPw.flush();
	}

	public static void printException(PrintWriter aPw, Throwable aException) {
		printException(aPw, (String) null, aException);
	}

	public static String printException(String aUserIdString,
			Throwable aException) {
		StringWriter sw = new StringWriter();
		// The PrintWriter wraps an in-memory StringWriter, so the text can be returned without any
		// I/O.
		PrintWriter pw = new PrintWriter(sw);
		printException(pw, aUserIdString, aException);
		pw.flush();
		return sw.toString();
	}

	public static String printException(Throwable aException) {
		return printException((String) null, aException);
	}

	public static String logException(String aUserIdString, Throwable aException) {
		String result = printException(aUserIdString, aException);
		System.err.print(result);
		return result;
	}

	public static String logException(Throwable aException) {
		return logException(null, aException);
	}

	/**
	 * Prints the stack trace of the given exception, followed by the stack
	 * traces of any nested exceptions found on its root cause.
	 */
	public static void printStackTraces(PrintWriter aPw, Throwable aException) {
		Throwable exception = aException;
		// A null throwable still yields one printable line instead of a NullPointerException.
		if (exception == null) {
			aPw.println("null exception");
			return;
		}

		// printStackTrace already includes the standard "Caused by" chain, so the code below only
		// looks for exceptions held outside that chain.
		exception.printStackTrace(aPw);

		/*
		 * Nested exceptions.
		 */
		Throwable cause = exception.getCause();

		// Only the deepest cause is inspected: for A caused by B caused by C, the special-case
		// checks run against C. Without a cause, the original exception is used.
		if (cause != null) {
			// Recurse down to the root cause.
			Throwable causesCause;
			while ((causesCause = cause.getCause()) != null) {
				cause = causesCause;
			}
			exception = cause;
		}

		/*
		 * Try to get various nested exceptions using nasty sniff and branch.
		 */

		/* WriteAbortedException.detail */
		try {
			if (exception instanceof WriteAbortedException) {
				Exception det = ((WriteAbortedException) exception).detail;
				if (det != null) {
					aPw.print("DETAIL  ");
					printStackTraces(aPw, det);
				}
				// Each type branch returns even when its nested exception is null, so the later
				// type checks and the reflection scan never run for a recognised type.
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* ClassNotFoundException.getException() */
		try {
			if (exception instanceof ClassNotFoundException) {
				Throwable exception2 = ((ClassNotFoundException) exception)
						.getException();
				if (exception2 != null) {
					aPw.print("EXCEPTION  ");
					printStackTraces(aPw, exception2);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* ExceptionInInitializerError.getException() */
		try {
			if (exception instanceof ExceptionInInitializerError) {
				Throwable exception2 = ((ExceptionInInitializerError) exception)
						.getException();
				if (exception2 != null) {
					aPw.print("EXCEPTION  ");
					printStackTraces(aPw, exception2);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* InvocationTargetException.getTargetException() */
		try {
			if (exception instanceof InvocationTargetException) {
				Throwable exception2 = ((InvocationTargetException) exception)
						.getTargetException();
				if (exception2 != null) {
					aPw.print("TARGET EXCEPTION  ");
					printStackTraces(aPw, exception2);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* UndeclaredThrowableException.getUndeclaredThrowable() */
		try {
			if (exception instanceof UndeclaredThrowableException) {
				Throwable exception2 = ((UndeclaredThrowableException) exception)
						.getUndeclaredThrowable();
				if (exception2 != null) {
					aPw.print("UNDECLARED THROWABLE  ");
					printStackTraces(aPw, exception2);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* RemoteException.detail */
		try {
			if (exception instanceof RemoteException) {
				Throwable det = ((RemoteException) exception).detail;
				if (det != null) {
					aPw.print("DETAIL  ");
					printStackTraces(aPw, det);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* ActivationException.detail */
		try {
			if (exception instanceof ActivationException) {
				Throwable det = ((ActivationException) exception).detail;
				if (det != null) {
					aPw.print("DETAIL  ");
					printStackTraces(aPw, det);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* ServerCloneException.detail */
		try {
			if (exception instanceof ServerCloneException) {
				Exception det = ((ServerCloneException) exception).detail;
				if (det != null) {
					aPw.print("DETAIL  ");
					printStackTraces(aPw, det);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* PrivilegedActionException.getException() */
		try {
			if (exception instanceof PrivilegedActionException) {
				Exception exception2 = ((PrivilegedActionException) exception)
						.getException();
				if (exception2 != null) {
					aPw.print("EXCEPTION  ");
					printStackTraces(aPw, exception2);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* SQLException.getNextException() */
		try {
			if (exception instanceof SQLException) {
				SQLException sqle = ((SQLException) exception)
						.getNextException();
				if (sqle != null) {
					aPw.print("NEXT  ");
					// Only the first chained SQLException is named here; the recursive call then
					// follows its own next exception, so the whole chain is printed one "NEXT" per
					// level.
					printStackTraces(aPw, sqle);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* EJBException.getCausedByException() */
		try {
			if (exception instanceof EJBException) {
				Exception exception2 = ((EJBException) exception)
						.getCausedByException();
				if (exception2 != null) {
					aPw.print("CAUSED BY  ");
					printStackTraces(aPw, exception2);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* NamingException.getRootCause() */
		try {
			if (exception instanceof NamingException) {
				Throwable exception2 = ((NamingException) exception)
						.getRootCause();
				if (exception2 != null) {
					aPw.print("ROOT CAUSE  ");
					printStackTraces(aPw, exception2);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/* ServletException.getRootCause() */
		try {
			if (exception instanceof ServletException) {
				Throwable exception2 = ((ServletException) exception)
						.getRootCause();
				if (exception2 != null) {
					aPw.print("ROOT CAUSE  ");
					printStackTraces(aPw, exception2);
				}
				return;
			}
		} catch (NoClassDefFoundError e) {
		}

		/*
		 * Try to fish out "getXXX()" methods which returns "Throwable"
		 */
		Class clazz = exception.getClass();
		// Generic fallback for exception types not listed above. Any failure in here, including an
		// exception thrown by an invoked getter, silently ends the search.
		try {
			Method[] methods = clazz.getMethods();

			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				String methodName = method.getName();

				Class retType = method.getReturnType();
				Class parameters[] = method.getParameterTypes();
				int modifiers = method.getModifiers();

				// fillInStackTrace is excluded because it returns the exception itself and would
				// recurse forever; getCause is harmless here because the root cause's cause is
				// null.
				if (!"fillInStackTrace".equals(methodName)
						&& Modifier.isPublic(modifiers)
						&& Throwable.class.isAssignableFrom(retType)
						&& parameters.length == 0) {
					Throwable nested = (Throwable) method.invoke(exception);
					if (nested != null) {
						// The label drops the "get" prefix, e.g. getLinkedException prints
						// "LINKEDEXCEPTION  ". Other names are printed whole in upper case.
						if (methodName.startsWith("get")) {
							aPw.print(methodName.toUpperCase()
									.substring(3));
						} else {
							aPw.print(methodName.toUpperCase());
						}
						aPw.print("  ");
						printStackTraces(aPw, nested);

						// getMethods has no defined order, so when several getters return non-null
						// exceptions, which one is printed is not fixed.
						return;
					}
				}
			}
		} catch (Throwable e) {
		}

		/*
		 * If that didn't work, we try to check public fields for public
		 * exceptions.
		 */
		try {
			// Reached only when no getter produced a nested exception; public Throwable fields get
			// the same first-non-null-wins treatment, labelled by the upper-cased field name.
			Field fields[] = clazz.getFields();

			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				int modifiers = field.getModifiers();
				Class fieldClass = field.getType();

				if (Modifier.isPublic(modifiers)
						&& Throwable.class.isAssignableFrom(fieldClass)) {
					Throwable nested = (Throwable) field.get(exception);
					if (nested != null) {
						aPw.print(field.getName().toUpperCase());
						aPw.print("  ");
						printStackTraces(aPw, nested);

						return;
					}
				}
			}
		} catch (Throwable e) {
		}
	}
}
