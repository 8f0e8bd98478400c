/*
 * Each public add, remove and set path goes through a helper or a loop that updates the node's
 * flag first and then calls the ArrayList method. flagIndex must be a valid StorageNode flag slot
 * from 0 to 2. Lists using different indexes mark the same node independently.
 */
package com.oblalix.storageanalyzer.util;

import com.oblalix.storageanalyzer.tree.StorageNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List of StorageNode whose flag at flagIndex is set on every insertion and cleared on every
 * removal. The flag tells membership without a scan. If a node appears twice, removing one copy
 * clears the flag while the other copy is still listed.
 */
public class NodeList extends ArrayList<StorageNode> {

	private final int flagIndex;

	public NodeList( int flagIndex ) {
		this.flagIndex = flagIndex;
	}

	@Override
	public void add( int index, StorageNode object ) {
		addNode( index, object );
	}

	@Override
	public boolean add( StorageNode object ) {
		return addNode( object );
	}

	@Override
	public StorageNode remove( int index ) {
		return removeNode( index );
	}

	@Override
	public StorageNode set( int index, StorageNode object ) {
		return replaceNode( index, object );
	}

	public boolean addNode( StorageNode object ) {
		object.setFlag( true, flagIndex );
		return super.add( object );
	}

	public void addNode( int index, StorageNode object ) {
		object.setFlag( true, flagIndex );
        super.add( index, object );
	}

	@Override
	public boolean addAll( Collection<? extends StorageNode> collection ) {
		// Flags are set for the whole collection before it is added, and a null element throws on
		// setFlag with nothing added.
		for( StorageNode node : collection ) {
			node.setFlag( true, flagIndex );
		}
		return super.addAll( collection );
	}

	@Override
	public boolean addAll( int index, Collection<? extends StorageNode> collection ) {
		for( StorageNode node : collection ) {
			node.setFlag( true, flagIndex );
		}
		return super.addAll( index, collection );
	}

	@Override
	public void clear() {
		for( StorageNode node : this ) {
			node.setFlag( false, flagIndex );
		}
		super.clear();
	}

	/**
	 * An index out of range throws in get() before any flag or element changes.
	 */
	public StorageNode removeNode( int index ) {
		get( index ).setFlag( false, flagIndex );
		return super.remove( index );
	}

	@Override
	public boolean remove( Object object ) {
		// The flag is cleared even when the object is not in this list, and only the first equal
		// element is removed.
		if( object instanceof StorageNode ) {
			((StorageNode) object).setFlag( false, flagIndex );
		}
		return super.remove(object);
	}

	@Override
	public boolean removeAll( Collection<?> collection ) {
		for( Object object : collection ) {
			if( object instanceof StorageNode ) {
				((StorageNode) object).setFlag( false, flagIndex );
			}
		}
		return super.removeAll( collection );
	}

    @Override
	protected void removeRange( int fromIndex, int toIndex ) {
		for( int i=fromIndex; i<toIndex; ++i ) {
			get( i ).setFlag( false, flagIndex );
		}
		super.removeRange( fromIndex, toIndex );
	}

	/**
	 * The old element is cleared before the new one is set, so set(i, sameNode) leaves the node
	 * flagged.
	 */
	public StorageNode replaceNode( int index, StorageNode object ) {
		get( index ).setFlag( false, flagIndex );
		object.setFlag( true, flagIndex );
		return super.set( index, object );
	}

}
