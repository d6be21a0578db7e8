/*
 * Manages a fixed pool of reusable copy buffers: a common array built by Configure, plus optional
 * per-port native arrays supplied by the caller. Allocation scans the chosen array under a single
 * lock for the first Free buffer, retrying with short sleeps until one frees up or the attempt
 * limit is exceeded. Buffers are released one at a time by identity, in bulk by owner, or all at
 * once regardless of owner. Configure must run before any common allocation, and native allocation
 * also needs a non-null native list. Each bulk release ends by logging the names of the buffers
 * still in use.
 */
package Common.Buffers;

import Common.AtolaLogger;
import Common.CopyBufferAllocationException;
import Common.Enums.AtolaLogType;
import Common.Helper;
import Common.Native;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

public final class CopyBufferManager
{
    /**
     * Caps the retry loop in AllocateInternal; the check is "greater than", so up to 2501 searches
     * run before the timeout exception is thrown.
     */
    private static final int MAX_ALLOCATION_ATTEMPTS = 2500;

	/**
	 * Stays null until Configure runs, and AllocateInternal reports that as an unconfigured
	 * manager.
	 */
	private CopyBuffer __CommonBuffers[];
	
	/**
	 * One array per native port, indexed by port number; it may be null, so every reader except
	 * NativeBuffer and the native search checks for null first.
	 */
	private ImmutableList<CopyBuffer[]> __NativeBuffers;
	
	private final static CopyBufferManager
		__Instance=
				new CopyBufferManager();
	
	private final static Object __InstanceLock=
				new Object();
	
	/**
	 * Guards every search, state change and array swap on both pools, so two threads can never
	 * pick the same Free buffer.
	 */
	private final Object __BuffersLock=
				new Object();
	
	private CopyBufferManager()
	{
		
	}
	
	/**
	 * Builds a comma-separated list of the alias names of all non-free buffers in both pools, but
	 * only when Buffers logging is active, so the scan costs nothing otherwise.
	 */
	private void LogAllocatedBuffers()
	{
	    if( !AtolaLogger.IsLoggingNow(AtolaLogType.Buffers) )
	        return;
	    
	    StringBuilder text= new StringBuilder();
	    
	    for( CopyBuffer b : __CommonBuffers ){
	        if( !b.IsFree() )
	            text.append(b.AliasName()).append(", ");
	    }
	    
	    if( __NativeBuffers != null ){
	        for( CopyBuffer bb[] : __NativeBuffers ){
	            for( CopyBuffer b : bb ){
	                if( !b.IsFree() )
	                    text.append(b.AliasName()).append(", ");
	            }
	        }
	    }
	    
	    AtolaLogger.Write(AtolaLogType.Buffers, "[STA] %s", text );
	}
	
	/**
	 * A negative portNumber selects the common pool and any other value selects that native port;
	 * blocks until a buffer is found or the attempt limit is passed.
	 */
	private CopyBuffer AllocateInternal( int allocationCount, Object owner, int portNumber )throws
		CopyBufferAllocationException
	{
		if( __CommonBuffers == null )
			throw new CopyBufferAllocationException("CopyBufferManager is not configured");
		
		CopyBuffer result;
		
		result= null;
		
		int attemptsCount= 0;
		
		while( result == null ){
			if(attemptsCount > MAX_ALLOCATION_ATTEMPTS )
				throw new CopyBufferAllocationException("CopyBuffer allocation timeout: "+Thread.currentThread().getName());
			
			// Search and Allocate happen under one lock so that the Free state found cannot change
			// before the buffer is claimed.
			synchronized (__BuffersLock) {
				result= SearchBuffer( CopyBufferState.Free, portNumber );
                if( null!= result ){
                    // Clears any compressed mark left by the buffer's previous user before it is
                    // handed out.
                    result.SetByteBufferCompressed(false);
                    result.Allocate( allocationCount, owner );
                }
			}
			// Sleeps outside the lock, so Free calls from other threads can run and release a
			// buffer meanwhile.
			if( result == null )
				Helper.ThreadSleep(1);
			
			++ attemptsCount;
		}
		
		return result;
	}
	
	/**
	 * First fit: returns the lowest-indexed buffer in the requested state, or null if none
	 * matches; the same negative-port rule as AllocateInternal picks the array.
	 */
	private CopyBuffer SearchBuffer( CopyBufferState state, int portNumber ){
	    CopyBuffer[] buffers= portNumber< 0? __CommonBuffers: __NativeBuffers.get(portNumber);
	    
        for( CopyBuffer b : buffers ){
            if( b.State().equals(state) )
                return b;
        }
        return null;
	}

	/**
	 * Loops on Free while the buffer is still not Free and still owned by owner, so a single call
	 * fully releases it however many Free calls it needs; buffers held by other owners are left
	 * alone.
	 */
	private void FreeInternal( CopyBuffer buffer, Object owner )
	{
		while( buffer.State() != CopyBufferState.Free && owner.equals( buffer.Owner() ) )
			buffer.Free();
	}

	
	/**
	 * Frees buffer only when the pool entry equals it, and the true result lets the caller stop
	 * scanning at the first match.
	 */
	private boolean FreeInternal( CopyBuffer poolBuffer, CopyBuffer buffer ) {
        if( poolBuffer.equals(buffer) ){
            buffer.Free();
            return true;
        }
        return false;
    }

    public static CopyBufferManager Instance()
	{
		return __Instance;
	}
	

	
	/**
	 * Both arguments must be positive; the native list is taken as given and may be null.
	 */
	public void Configure(
		int count,
		int bufferSize,
		ImmutableList<CopyBuffer[]> nativeBuffers )
	{
		if( bufferSize<= 0 )
			throw new IllegalArgumentException("bufferSize <= 0");
		if( count<= 0 )
			throw new IllegalArgumentException("count <= 0");
		
		synchronized (__BuffersLock) {
			
			__NativeBuffers=
					nativeBuffers;
            
            // Replaces the whole common array with new buffers labelled "0" to "count-1", so any
            // buffer handed out before a reconfigure no longer belongs to the pool.
            __CommonBuffers=
					new CopyBuffer[count];
			
			for( int i=0; i< __CommonBuffers.length; i++ )
				__CommonBuffers[i]= new CopyBuffer(bufferSize,Integer.toString(i));
		}
	}
	
	public CopyBuffer AllocateCommonBuffer( int allocationCount, Object owner)throws
		CopyBufferAllocationException
	{
		if( allocationCount< 1 )
			throw new IllegalArgumentException("allocationCount < 1");
		if( owner== null )
			throw new IllegalArgumentException("owner");
		
		return AllocateInternal(allocationCount, owner, -1);
	}
	
	/**
	 * Routes by the object's native port: 0 or above allocates one buffer from that port's array,
	 * any negative value allocates one common buffer, with the object itself as owner.
	 */
	public CopyBuffer Allocate( CopyBufferAllocatable allocateble )throws CopyBufferAllocationException {
	    return allocateble.NativePortNumber()>= 0? AllocateNativeBuffer(1, allocateble, allocateble.NativePortNumber() ):
	                                                   AllocateCommonBuffer( 1, allocateble );
	}
	
	public CopyBuffer AllocateNativeBuffer( int allocationCount, Object owner, int portNumber )
		throws CopyBufferAllocationException 
	{
		// Guava checks throw IllegalArgumentException for bad count or port and
		// NullPointerException for a null owner or native list, before any waiting starts.
		Preconditions.checkArgument( allocationCount>0 );
		Preconditions.checkNotNull( owner );
		Preconditions.checkNotNull( __NativeBuffers );
		Preconditions.checkArgument( portNumber>= 0 && portNumber< __NativeBuffers.size() );
		final CopyBuffer result= AllocateInternal(allocationCount, owner, portNumber);
		// Every native allocation resets the buffer's size to this fixed value, whatever it held
		// before.
		result.SetSize( 0x200000 );
		return result;
	}
	
	public CopyBuffer AllocateNativeBuffer( Object owner, int portNumber )
			throws CopyBufferAllocationException
	{
		return AllocateNativeBuffer( 1, owner, portNumber );
	}
	
	
	/**
	 * Null or already-free buffers return at once without logging; otherwise IsNative picks which
	 * pool is scanned, and only the first equal entry gets a single Free call.
	 */
	public void Free( CopyBuffer buffer ) {
	    if( buffer== null )
	        return;
	    if( buffer.IsFree() )
	        return;
	    
	    try {
    		synchronized( __BuffersLock ){
                if( buffer.IsNative() ){
                    for( CopyBuffer[] cc : __NativeBuffers ) {
                        for( CopyBuffer b : cc ){
                            if( FreeInternal(b, buffer) )
                                return;
                        }
                    }
                }else {
                    for( CopyBuffer b : __CommonBuffers ){
                        if( FreeInternal(b, buffer) )
                            return;
                    }
                }
    		}
	    } finally{
    		// Runs even after the early return from inside the scan, so each non-trivial Free logs
    		// the remaining allocations.
    		LogAllocatedBuffers();
	    }
		
	}
	
	
	/**
	 * Throws on a null owner and quietly does nothing before Configure; otherwise releases every
	 * buffer this owner holds in both pools.
	 */
	public void FreeAll( Object owner )
	{
		if( owner== null )
			throw new IllegalArgumentException("owner");
		if( __CommonBuffers== null )
			return;
		
		synchronized( __BuffersLock ){
			for( CopyBuffer buffer : __CommonBuffers )
                FreeInternal(buffer, owner);
			
			// The native list may be null, as logging and native allocation allow.
			if( __NativeBuffers != null ){
				for( CopyBuffer bb[] : __NativeBuffers ) {
					for( CopyBuffer b : bb )
						FreeInternal(b,owner);
				}
			}
		}
		AtolaLogger.Write("[FRE] All copy buffers made FREE for owner: "+owner.toString() );
		LogAllocatedBuffers();
	}
	
	/**
	 * Frees every buffer in both pools until its state reads Free, whoever owns it.
	 */
	public void FreeAllIgnoringOwners(){
        synchronized( __BuffersLock ){
            for( CopyBuffer buffer : __CommonBuffers ){
                while( buffer.State()!= CopyBufferState.Free )
                    buffer.Free();
            }
            
            if( __NativeBuffers != null ){
                for( CopyBuffer bb[] : __NativeBuffers ) {
                    for( CopyBuffer b : bb ){
                        while( b.State()!= CopyBufferState.Free )
                            b.Free();
                    }
                }
            }
        }
        AtolaLogger.Write( AtolaLogType.Buffers, "[FRE] All copy buffers made FREE ignoring owner" );
        LogAllocatedBuffers();
	}

    /**
     * Joins one report for the common array, a native header, then one report per native port; the
     * header appears even when there are no native buffers.
     */
    public String GetBuffersState()
	{
		final StringBuilder result=
				new StringBuilder();
		
		synchronized( __BuffersLock ){
			result.append( GetBuffersStateInternal( __CommonBuffers ) );
			result.append( "\n--- Native ---\n\n" );
			if( __NativeBuffers != null )
				for( CopyBuffer[] bb : __NativeBuffers )
					result.append( GetBuffersStateInternal( bb ) );
		}
		
		return result.toString();
	}
	
	/**
	 * Counts only buffers in the Allocated state, so a common array of 8 with two allocated begins
	 * "[2/8]" followed by their alias names, then each buffer's full text.
	 */
	private String GetBuffersStateInternal( CopyBuffer[] buffers)
	{
		final StringBuilder
			brief= new StringBuilder(),
			details= new StringBuilder();
		
		int count=
				0;
		
		for( CopyBuffer b : buffers )
		{
			if( b.State()==
					CopyBufferState.Allocated ){
				++count;
				
				brief.append( b.AliasName() )
					.append( " " );
				details.append( b.toString() )
						.append( "\n\n" );
			}
		}
		
		return String.format(
				"[%d/%d] %s\n\n%s",
				count,
				buffers.length,
				brief.toString(),
				details.toString()
				);
	}
	
	/**
	 * Looks only at the common array and stops at the first Allocated buffer.
	 */
	public boolean IsAnyBufferAllocated(){
	    boolean result= false;
        for( CopyBuffer b : __CommonBuffers ){
            if( b.State().equals(CopyBufferState.Allocated) ){
                result= true;
                break;
            }
        }
	    return result;
	}
	
    /**
     * Claims a common buffer for owner, which can block or time out like any allocation, then has
     * native LZ4 code compress the source into it, passing 75 as the percentage argument.
     */
    public CopyBuffer AllocateCompressedBuffer( CopyBuffer bufferToCompress, Object owner )
            throws CopyBufferAllocationException
    {
        if (owner== null)
            throw new IllegalArgumentException("owner");
        if (bufferToCompress== null)
            throw new IllegalArgumentException("bufferToCompress");
        if (bufferToCompress.Buffer()== null)
            throw new IllegalArgumentException("bufferToCompress.ByteBuffer()");

        final CopyBuffer compressed= AllocateCommonBuffer(1, owner);

        final int PERCENTS= 75;

        final int bufferSize= bufferToCompress.Size();

        final int compressedBufferSize= Native.CompressBufferLZ4( bufferToCompress.Buffer(), bufferSize, compressed.Buffer(), PERCENTS );
        
        // A zero result, or one not smaller than the source, means compression did not pay: for a
        // 1000-byte source, 600 returns the compressed buffer, while 1000 frees it and returns the
        // source marked uncompressed.
        if( compressedBufferSize== 0 || compressedBufferSize>= bufferSize ) {
            Free(compressed);
            bufferToCompress.SetByteBufferCompressed(false);
            
            return bufferToCompress;
        } else {
            compressed.SetByteBufferCompressed(true);
            compressed.SetResultAndSize( bufferToCompress.Result(), compressedBufferSize );
            
            // On success the source goes back to the pool and the caller now owns only the
            // compressed buffer, which carries the source's Result.
            Free(bufferToCompress);
            
            return compressed;
        }
    }
    
    /**
     * Linear search by ExternalIndex across every native port; returns the first match or null.
     */
    public CopyBuffer NativeBuffer( final int bufferIndex ) {
        Preconditions.checkArgument(bufferIndex>= 0); 
        for( int i=0; i< __NativeBuffers.size(); i++ ) {
            final CopyBuffer[] buffers= __NativeBuffers.get(i);
            for( int j=0; j< buffers.length; j++ ) {
                if( buffers[j].ExternalIndex()== bufferIndex )
                    return buffers[j];
            }
        }
        return null;
    }

}
