/*
 * Collection backed by an ArrayList that runs an optional Runnable whenever a removing call leaves
 * it empty. clear, remove, removeAll and retainAll change the list under a lock on the delegate,
 * then call notifyIfEmpty outside that lock. add and addAll lock but never notify. Reads go
 * straight to the delegate without locking.
 */
package at.ac.valvorix.commons.droid.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class NotifyingCollection<E> implements Collection<E> {

	private final Collection<E> delegate;
	/**
	 * Null means no notification; set through setEmptyListener.
	 */
	private Runnable emptyListener;
	
	public NotifyingCollection() {
		this.delegate = new ArrayList<E>();
	}
	
	/**
	 * Fires whenever the list is empty after a removing call, even if that call removed nothing,
	 * so repeated removals on an empty collection run the listener each time.
	 */
	private void notifyIfEmpty() {
		if (this.delegate.isEmpty() && this.emptyListener != null) {
			this.emptyListener.run();
		}
	}
	
	@Override
	public boolean add(E object) {
		synchronized (this.delegate) {
			return this.delegate.add(object);
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		synchronized (this.delegate) {
			return this.delegate.addAll(collection);
		}
	}

	@Override
	public void clear() {
		synchronized (this.delegate) {
			this.delegate.clear();
		}
		this.notifyIfEmpty();
	}

	@Override
	public boolean contains(Object object) {
		return this.delegate.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return this.delegate.containsAll(collection);
	}

	@Override
	public boolean isEmpty() {
		return this.delegate.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		// Returns the delegate's own iterator, so removals made through it skip the empty check.
		return this.delegate.iterator();
	}

	@Override
	public boolean remove(Object object) {
		boolean ret;
		synchronized (this.delegate) {
			ret = this.delegate.remove(object);
		}
		this.notifyIfEmpty();
		return ret;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean ret;
		synchronized (this.delegate) {
			ret = this.delegate.removeAll(collection);
		}
		this.notifyIfEmpty();
		return ret;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		boolean ret;
		synchronized (this.delegate) {
			ret = this.delegate.retainAll(collection);
		}
		this.notifyIfEmpty();
		return ret;
	}

	@Override
	public int size() {
		return this.delegate.size();
	}

	@Override
	public Object[] toArray() {
		return this.delegate.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return this.delegate.toArray(array);
	}

	public void setEmptyListener(final Runnable listener) {
		this.emptyListener = listener;
	}
}
