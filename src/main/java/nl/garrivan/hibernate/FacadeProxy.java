package nl.garrivan.hibernate;

import com.google.common.reflect.TypeToken;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import nl.garrivan.core.Log;
import nl.garrivan.core.UnsafeCast;

import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * The {@link FacadeProxy} supports the Facade design pattern. An implementation can be shielded from hibernate specific
 * annotations, complexity and throwing of HibernateExceptions.
 * The contract:
 * <ul>
 *   <li> Auto-creates a new session and transaction per facade method.</li>
 *   <li> Exceptions thrown by a facade method roll back the transaction and are rethrown.</li>
 * </ul>
 *
 */
public final class FacadeProxy {

  private static final Logger LOG = Log.getLogger();

  private FacadeProxy() {
  }

  /**
   * Thrown whenever the facade proxy could not create a facade object
   */
  public static final class FacadeProxyException extends RuntimeException {
    public FacadeProxyException(String message, Exception cause) {
      super(message, cause);
    }
  }

  /**
   * Creates a facade implementation that is tied to a specific data access implementation
   */
  @FunctionalInterface
  public interface IFacadeBuilder<T> {
    T build(IDataTx dataTx) throws ReflectiveOperationException;
  }

  /**
   * Create a new facade object. The serviceClass must have a constructor {@code T(IDataTx)}. The method parameter and
   * checked exception types of the interface must be part of the implementationClass methods.
   *
   * @param serviceClass implementing the class
   * @param serviceInterface contract to which this service class should adhere
   * @param <I> facade interface
   * @param <T> implementation class
   * @return instance of {@code I}
   * @throws FacadeProxyException in case the facade could not be created
   */
  public static <I, T extends I> I create(Class<T> serviceClass, Class<I> serviceInterface, SessionContext sessionContext) {
    IFacadeBuilder<T> facadeBuilder = FacadeProxy.createBuilder(serviceClass);
    return create(facadeBuilder, serviceClass, serviceInterface, sessionContext);
  }

  /**
   * Create a new facade object. The {@code facadeBuilder} must construct the facade for any data transaction passed to
   * it. This method is useful when constructing the facade requires additional non-default constructor parameters.
   * Method parameter and checked exception types of the interface must be part of the {@code facadeBuilder} methods.
   *
   * @param facadeBuilder implementing the facade
   * @param serviceInterface contract to which this service class should adhere
   * @param <I> facade interface
   * @param <T> implementation class
   * @return instance of {@code I}
   * @throws FacadeProxyException in case the facade could not be created
   */
  public static <I, T extends I> I create(IFacadeBuilder<T> facadeBuilder,
                                                              Class<I> serviceInterface, SessionContext sessionContext) {
    try {
      // A throwaway facade is built only to learn its runtime class. Its constructor must not use
      // the transaction, because this DataTx has no session and any session access fails. Runtime
      // failures here are wrapped in FacadeProxyException.
      T facade = facadeBuilder.build(new DataTx(null));
      Class<T> facadeClass = UnsafeCast.cast(facade.getClass());
      return create(facadeBuilder, facadeClass, serviceInterface, sessionContext);
    }
    catch (ReflectiveOperationException | RuntimeException e) {
      throw new FacadeProxyException("Could not create facade.", e);
    }
  }

  /**
   * Small helper that hides all generics
   */
  private static <I, T extends I> I create(IFacadeBuilder<T> facadeBuilder, Class<T> serviceClass,
      Class<I> serviceInterface, SessionContext sessionContext) {
    InvocationHandlerImplementation<T> handler = new InvocationHandlerImplementation<>(facadeBuilder, sessionContext, serviceClass.getSimpleName());
    // The proxy implements every interface of the implementation class, inherited ones included.
    // The cast below throws ClassCastException if serviceInterface is not among them.
    Object result = Proxy.newProxyInstance(serviceClass.getClassLoader(),
        TypeToken.of(serviceClass).getTypes().interfaces().rawTypes().toArray(new Class<?>[0]), handler);
    return serviceInterface.cast(result);
  }

  private static <T> IFacadeBuilder<T> createBuilder(Class<T> serviceClass) {

    try {
      // Requires a constructor declared with exactly the parameter type IDataTx. setAccessible
      // lets it be private.
      final Constructor<T> constructor = serviceClass.getDeclaredConstructor(IDataTx.class);
      constructor.setAccessible(true);
      return new IFacadeBuilder<T>() {
        @Override
        public T build(IDataTx t) throws ReflectiveOperationException {
          // A throwing constructor surfaces as InvocationTargetException. It is then handled like
          // an exception from the facade method itself.
          return constructor.newInstance(t);
        }
      };
    } catch (NoSuchMethodException e) {
      String msg = "Class " + serviceClass.getName() + " does not have the required constructor(IDataTx)";
      throw new FacadeProxyException(msg, e);
    } catch (SecurityException e) {
      String msg = "Cannot access constructor(IDataTx) in class " + serviceClass.getName() + ".";
      throw new FacadeProxyException(msg, e);
    }
  }

  /**
   * This invocation handler runs each call in a dedicated data session, builds the implementation for its
   * {@link IDataTx} and then invokes that implementation.
   *
   * @param <T> type of the implementation class
   */
  private static final class InvocationHandlerImplementation<T> implements InvocationHandler {

    private static final String MDC_KEY = "Facade";

    private final SessionContext sessionContext;
    private final IFacadeBuilder<T> facadeBuilder;
    private final String classname;

    InvocationHandlerImplementation(IFacadeBuilder<T> facadeBuilder, SessionContext sessionContext, String classname) {
      this.facadeBuilder = facadeBuilder;
      this.sessionContext = sessionContext;
      this.classname = classname;
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      final String methodName = classname + "." + method.getName() + "()";
      // Only %s is filled in now. The three {} stay for SLF4J. For example, "Foo.bar()" gives "{}
      // {} on facade method call Foo.bar(): '{}', rethrowing."
      final String logMsg = String.format("{} {} on facade method call %s: '{}', rethrowing.", methodName);
      // Log lines written during the call carry the facade method name under this key. A nested
      // facade call restores the outer method name when it ends.
      final String outerMethodName = MDC.get(MDC_KEY);
      MDC.put(MDC_KEY, methodName);
      try {
        return invokeInMdc(method, args, logMsg);
      } finally {
        if (outerMethodName == null) {
          MDC.remove(MDC_KEY);
        } else {
          MDC.put(MDC_KEY, outerMethodName);
        }
      }
    }

    private Object invokeInMdc(final Method method, final Object[] args, final String logMsg) throws Throwable {
      try {
        // Each call gets its own dedicated session, so a facade called from inside another data
        // session triggers the recursion log in DataSession.
        return DataSession.callInDedicatedSession(sessionContext, new IDataSession.ICallableWithException<Object, Exception>() {
          @Override
          public Object call(final IDataTx dataTx) throws Exception {
            // A fresh implementation is built per call, bound to that call's transaction.
            T service = facadeBuilder.build(dataTx);
            return method.invoke(service, args);
          }
        });
      } catch (InvocationTargetException e) {
        // Method.invoke wraps the facade's exception. By now DataSession has already rolled the
        // transaction back, and the original cause is rethrown.
        Throwable cause = e.getCause();
        // Exceptions which are part of the throws signature are rethrown without logging
        for (Class<?> checkedException : method.getExceptionTypes()) {
          // isAssignableFrom means subclasses of declared exceptions are also rethrown without
          // logging. Undeclared runtime exceptions and Errors are logged first.
          if (checkedException.isAssignableFrom(cause.getClass())) {
            throw cause;
          }
        }
        LOG.warn(logMsg, "Caught", cause.getClass().getName(), cause.getMessage());
        throw cause;
      } catch (Exception e) { // Any other exception than from the invocation, something went wrong with the proxy
        LOG.warn(logMsg, "Unexpected", e.getClass().getName(), e.getMessage());
        throw e;
      }
    }
  }
}
