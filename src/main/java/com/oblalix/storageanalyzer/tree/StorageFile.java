package com.oblalix.storageanalyzer.tree;

import com.oblalix.storageanalyzer.core.MountInfo;
import com.oblalix.storageanalyzer.service.ModifyTask;
import com.oblalix.storageanalyzer.util.DebugLog;

import java.io.File;

public class StorageFile extends File {

	public StorageFile( String dirPath, String path ) {
		super( dirPath, path );
	}

	public StorageFile( String filePath ) {
		super( filePath );
	}

	public StorageFile( StorageFile parent, String child ) {
		super( parent, child );
	}

	public StorageFile duplicate() {
		return new StorageFile( getAbsolutePath() );
	}

	public StorageFile getParentNode() {
		String p = getParent();
		if( p == null ) return null;
		return new StorageFile( p );
	}

	/**
	 * Never returns null: with no mount info this returns MountInfo.EMPTY. Info that is neither
	 * read-write nor changed is cached on the task.
	 */
	private MountInfo resolveAccess( ModifyTask task ) {
		MountInfo info = task.findMountPoint( this );
		if( info == null ) return MountInfo.EMPTY;
		if( !info.isReadWrite() && !info.isChanged() ) task.remountPoint( info );
		return info;
	}

	/**
	 * Returns false when the task is not running. With root write on, the directory is made
	 * through the task, and only on a read-write mount.
	 */
	boolean makeDirectoryChecked( ModifyTask task ) {
		if( task.isRunning() ) {
			if( task.isRootWriteEnabled() ) {
				MountInfo info = resolveAccess( task );
				if( info.isReadWrite() ) {
					return task.canMakeDirectory( this );
				}
			} else {
				return this.mkdir();
			}
		}
		return false;
	}

	/**
	 * Codes: 1 moved, 2 root move refused or failed, 3 task not running or root write off,
	 * 4 destination null. Only the destination mount is checked.
	 */
	int moveChecked( StorageFile dest, ModifyTask task ) {
		if( task.isRunning() ) {
			if( dest == null ) return 4;
			if( task.isRootWriteEnabled() ) {
				if( dest.resolveAccess( task ).isReadWrite() && task.canCopy( this, dest ) ) return 1;
				return 2;
			}
		}
		return 3;
	}

	boolean existsChecked( ModifyTask task ) {
		if( task.isRunning() ) {
			if( task.isRootWriteEnabled() ) {
				return task.pathExists( this );
			} else {
				return this.exists();
			}
		}
		return false;
	}

	/**
	 * Both the source and the destination mount must be read-write.
	 */
	public boolean renameChecked( StorageFile dest, ModifyTask task ) {
		if( task.isRunning() ) {
			if( task.isRootWriteEnabled() ) {
				MountInfo info = resolveAccess( task );
				MountInfo destInfo = dest.resolveAccess( task );
				if( info.isReadWrite() && destInfo.isReadWrite() ) return task.canMove( this, dest );
			} else {
				return this.renameTo( dest );
			}
		}
		return false;
	}

	public boolean deleteChecked( ModifyTask task ) {
		if( task.isRunning() ) {
			// Every call waits one second, and an interrupt is swallowed.
			if( DebugLog.isSlowDeletion() ) {
				try {
					Thread.sleep( 1000 );
				} catch( InterruptedException ignored ) {
				}
			}
			if( task.isRootWriteEnabled() ) {
				MountInfo info = resolveAccess( task );
				if( info.isReadWrite() ) {
					// With root write on, a simulated result is given only after the mount check,
					// so a read-only mount still returns false.
					if( DebugLog.isSimulatingDeletion() ) {
						return DebugLog.shouldDeleteSimulated();
					}
					if( task.canDelete( this ) ) {
						return true;
					}
				}
			} else {
				if( DebugLog.isSimulatingDeletion() ) {
					return DebugLog.shouldDeleteSimulated();
				} else {
					return this.delete();
				}
			}
		}
		return false;
	}

	public File toJavaFile() {
		return new File( this.getPath() );
	}

}
