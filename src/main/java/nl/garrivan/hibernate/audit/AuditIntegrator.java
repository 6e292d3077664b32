/*
 * Registers one shared instance as the post-insert, post-update and post-delete listener of each
 * session factory it is integrated with, and turns every such event into a single call to
 * AbstractAuditLog.log. Each handler passes the operation, the mapped entity class, the identifier
 * as text, and the persister's property names together with the old and new state arrays, which
 * line up index by index with those names. No state is kept between events, so the same object can
 * serve every factory.
 */
package nl.garrivan.hibernate.audit;

import nl.garrivan.hibernate.audit.AbstractAuditLog.EOperation;

import org.hibernate.boot.Metadata;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.integrator.spi.Integrator;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.service.spi.SessionFactoryServiceRegistry;

/**
 * Hands the inserts, updates and deletes of every session factory to {@link AbstractAuditLog#log}. Hibernate finds
 * this integrator through META-INF/services.
 */
public final class AuditIntegrator
		implements Integrator, PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener {

	@Override
	public void integrate(Metadata metadata, SessionFactoryImplementor sessionFactory,
			SessionFactoryServiceRegistry serviceRegistry) {
		EventListenerRegistry registry = serviceRegistry.getService(EventListenerRegistry.class);
		// Appending leaves listeners already registered for these events in place, and the audit
		// call runs after them.
		registry.appendListeners(EventType.POST_INSERT, this);
		registry.appendListeners(EventType.POST_UPDATE, this);
		registry.appendListeners(EventType.POST_DELETE, this);
	}

	@Override
	public void disintegrate(SessionFactoryImplementor sessionFactory, SessionFactoryServiceRegistry serviceRegistry) {
	}

	@Override
	public void onPostInsert(PostInsertEvent event) {
		EntityPersister persister = event.getPersister();
		// An insert has no earlier state, so null goes in the old-state slot.
		AbstractAuditLog.log(EOperation.INSERT, persister.getMappedClass(), String.valueOf(event.getId()),
				persister.getPropertyNames(), null, event.getState());
	}

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		EntityPersister persister = event.getPersister();
		// Only updates supply both arrays, which lets the log compare old and new values property
		// by property.
		AbstractAuditLog.log(EOperation.UPDATE, persister.getMappedClass(), String.valueOf(event.getId()),
				persister.getPropertyNames(), event.getOldState(), event.getState());
	}

	@Override
	public void onPostDelete(PostDeleteEvent event) {
		EntityPersister persister = event.getPersister();
		// The deleted state goes in the new-state slot, with null as the old state, as for an
		// insert.
		AbstractAuditLog.log(EOperation.DELETE, persister.getMappedClass(), String.valueOf(event.getId()),
				persister.getPropertyNames(), null, event.getDeletedState());
	}

	@Override
	public boolean requiresPostCommitHanding(EntityPersister persister) {
		// False asks Hibernate for no after-transaction callback for this listener, so the
		// handlers above run as the statements are executed.
		return false;
	}
}
