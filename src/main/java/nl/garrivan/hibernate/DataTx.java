package nl.garrivan.hibernate;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import nl.garrivan.core.Log;
import nl.garrivan.core.UnsafeCast;
import nl.garrivan.hibernate.perf.DbTiming;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.slf4j.Logger;

/**
 * Represents a transaction within a {@link DataSession}. The {@link DataTx} is not thread-safe and can be used only by
 * the thread that is invoking the {@link DataTx}. The {@link DataSession} must be used only by one {@link DataTx} at a
 * time.
 */
public final class DataTx implements IDataTx {

  private static final Logger LOG = Log.getLogger();

  private final IDataSession dataSession;
  private Transaction hibernateTx;

  DataTx(final IDataSession dataSession) {
    this.dataSession = dataSession;
  }

  private Transaction getOrCreateHibernateTx() {
    // A new hibernate transaction is begun when none exists yet or the previous one has finished.
    // One DataTx can therefore run several hibernate transactions in sequence.
    if (hibernateTx == null || wasCommitted() || wasRolledBack()) {
      hibernateTx = dataSession.getHibernateSession().beginTransaction();
      LOG.trace("Created hibernate tx");
    }
    return hibernateTx;
  }

  /**
   * Returns a hibernate session that is associated with the current transaction. Note that hibernate server sided
   * resources are not always released until the hibernate session is closed.
   */
  @Override
  public Session getHibernateSession() {
    // Any access to the session begins a transaction first, so all work runs inside one.
    getOrCreateHibernateTx();
    return dataSession.getHibernateSession();
  }

  @Override
  public EntityManager getEntityManager() {
    // Hibernate's Session is itself an EntityManager, so no unwrapping is needed.
    return getHibernateSession();
  }

  /**
   * Returns a named query; Note however that for most situations, the criteria API is preferred as it allows proper
   * querying of the entity hierarchy. Also note that named queries are unknown when static parts of code validation, it
   * is recommended to create a unit test for each named query!
   */
  @Override
  public <T> Query<T> getNamedQuery(final String queryName) {
    return UnsafeCast.cast(getHibernateSession().getNamedQuery(queryName));
  }

  public void commit() {
    // The session was never touched, so there is no hibernate transaction to commit.
    if (hibernateTx == null) {
      return;
    }
    boolean success = false;
    DbTiming.start();
    try {
      // Only commit the tx if it is still active
      if (hibernateTx.isActive()) {
        hibernateTx.commit();
      } else {
        // Only logs; an inactive transaction is not treated as an error here.
        LOG.warn(
            "Transaction not committed as it is not active. Developers, test the transaction condition before starting a transaction!");
      }
      // Stays false when commit throws. That exception propagates and DbTiming records the commit
      // as failed.
      success = true;
    } finally {
      DbTiming.stop("commit()", success);
    }
  }

  public void rollback() {
    if (hibernateTx == null) {
      LOG.debug("Skipping rollback of unused tx");
      return;
    }
    try {
      if (hibernateTx.isActive()) {
        hibernateTx.rollback();
        LOG.info("Rolled back tx");
      } else {
        LOG.info("Transaction not rolled back as it is not active.");
      }
    } catch (final IllegalStateException | PersistenceException e) {
      LOG.error("Exception during rollback", e);
    }
  }

  public boolean wasRolledBack() {
    if (hibernateTx == null) {
      return false;
    }
    return hibernateTx.getStatus() == TransactionStatus.ROLLED_BACK;
  }

  public boolean wasCommitted() {
    if (hibernateTx == null) {
      return false;
    }
    return hibernateTx.getStatus() == TransactionStatus.COMMITTED;
  }

  /**
   * Returns the current {@link DataSession} of this {@link DataTx}. The {@link DataSession} may have created more than 1
   * {@link DataTx}'s. Within the scope of this {@link DataSession} only one {@link DataTx} is running at a time. Note
   * that accessing the same database rows using the {@link Session} might cause lost updates even when optimistic
   * locking is used.
   */
  @Override
  public <D extends IDataSession> D getSession() {
    return UnsafeCast.cast(dataSession);
  }

  @Override
  public void delete(Object object) {
    getHibernateSession().delete(object);
  }

  @Override
  public void flush() {
    getHibernateSession().flush();
  }

  @Override
  public void deleteAndFlush(Object object) {
    Session session = getHibernateSession();
    session.delete(object);
    session.flush();
  }

  @Override
  public Serializable save(Object object) {
    return getHibernateSession().save(object);
  }

  @Override
  public void update(Object object) {
    getHibernateSession().update(object);
  }
}
