/*
 * Builds IPersonFacade proxies with FacadeProxy, either from an implementation class or from a
 * factory that takes an IDataTx, and checks that each proxied call runs in a transaction of its
 * own. PersonFacade saves and counts through the transaction it is given; NoTxFacade has no
 * constructor taking one.
 */
package nl.garrivan.hibernate.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import nl.garrivan.hibernate.FacadeProxy;
import nl.garrivan.hibernate.FacadeProxy.FacadeProxyException;
import nl.garrivan.hibernate.IDataTx;
import nl.garrivan.hibernate.test.entity.Person;
import nl.garrivan.hibernate.util.HibernateUtil;

import org.junit.jupiter.api.Test;

class FacadeProxyTest extends StartedDbTest {
	public interface IPersonFacade {
		void add(String name, IOException failure) throws IOException;

		long count();
	}

	static final class PersonFacade implements IPersonFacade {
		private final IDataTx dataTx;

		/**
		 * Although this constructor is private, create(PersonFacade.class, ...) still builds
		 * instances with it.
		 */
		private PersonFacade(IDataTx dataTx) {
			this.dataTx = dataTx;
		}

		@Override
		public void add(String name, IOException failure) throws IOException {
			dataTx.save(new Person(name, 30));
			if (failure != null) {
				throw failure;
			}
		}

		@Override
		public long count() {
			return HibernateUtil.count(dataTx, Person.class);
		}
	}

	static final class NoTxFacade implements IPersonFacade {
		@Override
		public void add(String name, IOException failure) {
		}

		@Override
		public long count() {
			return 0;
		}
	}


	@Test
	void eachCallRunsInItsOwnTransaction() throws IOException {
		IPersonFacade facade = FacadeProxy.create(PersonFacade.class, IPersonFacade.class, ctx);
		facade.add("Ann", null);
		// The add was committed in its own transaction, so the separate count call sees it.
		assertEquals(1, facade.count());

		IOException failure = new IOException("no");
		IPersonFacade built = FacadeProxy.create(PersonFacade::new, IPersonFacade.class, ctx);
		// The same IOException instance reaches the caller, and Bea's save is rolled back, so the
		// count stays at 1.
		assertSame(failure, assertThrows(IOException.class, () -> built.add("Bea", failure)));
		assertEquals(1, built.count());
	}

	@Test
	void classWithoutDataTxConstructorIsRefused() {
		// A class without a constructor taking IDataTx is refused as soon as the proxy is created.
		assertThrows(FacadeProxyException.class, () -> FacadeProxy.create(NoTxFacade.class, IPersonFacade.class, ctx));
	}
}
