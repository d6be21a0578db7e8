/*
 * Wraps a native Hyperscan streaming matcher over a set of patterns, each paired by index with a
 * callback, optional extension and flag word. Create validates the parallel arrays; Feed compiles
 * and initialises lazily on first use, then scans each chunk as part of one stream. Passing isLast
 * closes the stream and marks the object closed, after which Compile, Init and Feed throw and
 * match callbacks are refused. close releases whatever native resources the compile and init flags
 * show exist.
 */
package Common.Regex;

import Common.AtolaLogger;
import Common.Native;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HyperscanRegex implements AutoCloseable{
	
	public static final long PAST_HORIZON= -1;
	
	public static final int MAX_MATCH_LENGTH= 65536;

    
    /**
     * Parallel to the patterns array: callback i answers matches for pattern i.
     */
    private final HyperscanCallback __Callbacks[];

	private final String[] __Patterns;

	private final HyperscanExpressionExtensions[] __Extensions;
	
	private final int[] __Flags;

	/**
	 * Lifecycle flags: compiled means the database handle is live, initialised means scratch,
	 * context and stream are live, closed means the stream has been closed.
	 */
	private boolean __IsInitialized= false;
	private boolean __IsCompiled= false;
	private boolean __IsClosed= false;
	
	/**
	 * Native handles held as longs; Init treats zero as an allocation failure.
	 */
	private long __Db;
	private long __Stream;
	private long __Scratch;
	private long __HsCtx;


	private HyperscanRegex( String[] patterns, 
				            HyperscanCallback[] callbacks, 
				            HyperscanExpressionExtensions[] extensions, 
				            int[] flags )
	{
		__Patterns= patterns;
		__Extensions= extensions;
		__Flags= flags;
        __Callbacks= callbacks;

	}

	/**
	 * Rejects bounded repeats whose span is over 1000 before native compilation: "a{5,2000}" spans
	 * 1995 and fails, "a{1001}" fails, "a{1000}" passes.
	 */
	public void CheckQuantifiers() throws HyperscanException {
	    for( int i=0; i< __Patterns.length; i++ ) {
	        // Matches only "{n}" and "{n,m}"; open-ended "{n,}" has no digits after the comma, so
	        // it never matches here.
	        Matcher m= Pattern.compile("\\{(\\d+)(?:,(\\d+))?\\}").matcher(__Patterns[i]);
            while( m.find() ) {
                try {
                    // Digit runs too long for an int raise NumberFormatException, which is
                    // swallowed, so that quantifier is skipped rather than rejected.
                    final int quantifierLow= Integer.parseInt(m.group(1));
                    if( null!= m.group(2) ) {
                        final int quantifierHigh= Integer.parseInt(m.group(2));
                        if( (quantifierHigh-quantifierLow)> 1000 ) 
                            throw new HyperscanException(new HyperscanCompileError("Too large quantifier.", i), HsResult.HS_COMIPLER_ERROR);
                    } else if( quantifierLow> 1000 ) 
                        throw new HyperscanException(new HyperscanCompileError("Too large quantifier.", i), HsResult.HS_COMIPLER_ERROR);
                } catch( NumberFormatException e ) {
                    
                }
            }
	    }
	}
	
	public int Count(){
	    return __Patterns.length;
	}
	
	public List<String> Patterns(){
	    return Collections.unmodifiableList( Arrays.asList(__Patterns) );
	}
	
	public List<HyperscanExpressionExtensions> Extensions(){
	    return Collections.unmodifiableList( Arrays.asList(__Extensions) );
	}
	
    public int Flag(int i) {
        return __Flags[i];
    }

    /* Flag 0x100: start of match leftmost. */
    public boolean UsesSOM( int i ) {
        return (__Flags[i]& 0x100)== 0x100;
    }
	
	/**
	 * Patterns and callbacks must be non-null, equal in length and free of null entries; null
	 * flags default to all zeros and extensions may be null, but any array given must match the
	 * pattern count.
	 */
	public static HyperscanRegex Create(String[] patterns, 
						               HyperscanCallback[] callbacks, 
						               HyperscanExpressionExtensions[] extensions, 
						               int[] flags){

		/* Null checks. */
		if( patterns== null )
			throw new IllegalArgumentException("patterns");
		if( callbacks== null )
			throw new IllegalArgumentException("callbacks");

		/* Size checks. */
		if( patterns.length!= callbacks.length )
			throw new IllegalArgumentException("Different array sizes");
		for( String p : patterns )
            if(p== null)
                throw new IllegalArgumentException("patterns");
	    for( HyperscanCallback c : callbacks )
            if( c== null )
                throw new IllegalArgumentException("callbacks");
		
		/* Array initialisations. */
		if( flags== null )
			flags= new int[patterns.length];
		else if( flags.length!= patterns.length )
			throw new IllegalArgumentException("Different array sizes");
		
		if( extensions!= null && extensions.length!= patterns.length )
			throw new IllegalArgumentException("Different array sizes");
		
		return new HyperscanRegex(patterns, callbacks, extensions, flags);
	}
	
	public static HyperscanRegex Create( String pattern, HyperscanCallback callback, HyperscanExpressionExtensions ext, int flags ){
	    if( pattern== null )
            throw new IllegalArgumentException("pattern");
        if( callback== null )
            throw new IllegalArgumentException("callback");
        // Wraps the single pattern into one-element arrays, keeping a null extension as a null
        // array rather than an array holding null.
        return Create( new String[]{pattern}, new HyperscanCallback[]{callback}, ext==null?null:new HyperscanExpressionExtensions[]{ext}, new int[]{flags} );
	}
	
	/**
	 * Returns 1 only when the object is still open and the indexed callback accepted the match,
	 * otherwise 0.
	 */
	private int HyperscanCallback(int index, long from, long to){
	    return (!__IsClosed && __Callbacks[ index ].OnMatch( from, to ))? 1: 0;
	}
	
	
	public void Compile() throws HyperscanException{
		if( __IsClosed )
			throw new HyperscanException("This object is closed.");
		
		// Runs the quantifier check first, so oversized repeats fail with a compiler-error result
		// before any native work.
		CheckQuantifiers();
		
		boolean anyUseSom= false;
		for( int i=0; i< __Flags.length; i++ ) {
		    if( UsesSOM(i) ) {
		        anyUseSom= true;
		        break;
		    }
		}
		
		/* Stream mode, plus a small start-of-match horizon when any pattern needs it. */
		final HyperscanCompileResult res= Native.HyperscanCompile(
										__Patterns,
										__Extensions,
										__Flags,
										2 | (anyUseSom? 67108864: 0) );
		
		// A non-zero native result is turned into an exception carrying the compile error and the
		// matching enum value; the database handle is kept only on success.
		if( res.Result()!= 0)
			throw new HyperscanException( res.Error(), HsResult.ToEnum( res.Result() ) );
		
		__Db= res.Db();
		__IsCompiled= true;
		
	}
	
	public ByteBuffer Serialize( HyperscanRegex compiledRegex ) throws HyperscanException
	{
	    
		if( __IsClosed )
			throw new HyperscanException("This object is closed.");
		if( compiledRegex== null )
			throw new IllegalArgumentException("compiledRegex");
		
		throw new Error();
	}
	
	public static HyperscanRegex Deserialize( ByteBuffer data ){
		if( data== null )
			throw new IllegalArgumentException("data");
		
		
		throw new Error();
	}
	
	/**
	 * Needs a compiled database, since scratch and stream are both built from it, and the context
	 * is given this object.
	 */
	private void Init() throws HyperscanException {
        if( __IsClosed )
            throw new HyperscanException("This object is closed.");
		__Scratch= Native.HyperscanAllocScratch(__Db);
		__HsCtx= Native.HyperscanAllocCtx(this);
        __Stream= Native.HyperscanOpenStream(__Db);
        
        // Any zero handle aborts, but the initialised flag stays false, so close will not free the
        // handles that did succeed.
        if( __Scratch== 0 || __HsCtx== 0 || __Stream== 0 )
            throw new HyperscanException("Regex initialization error.");
        
		__IsInitialized=
				true;
	}
	
	/**
	 * Each call scans one chunk of the same stream, so matches can span chunk boundaries.
	 */
	public void Feed(ByteBuffer data, boolean isLast)throws HyperscanException{
	    if( data== null )
	        throw new IllegalArgumentException("data");
		if( __IsClosed )
			throw new HyperscanException("This object is closed.");
		// Compile and Init each run at most once, on the first Feed, and their exceptions pass
		// straight through.
		if( !__IsCompiled )
			Compile();
		if( !__IsInitialized )
			Init();
		
		HsResult result= HsResult.ToEnum( Native.HyperscanScanStream(__Stream, __Scratch, __HsCtx, data) );
		if( result!= HsResult.HS_SUCCESS ){
		    if( result== HsResult.HS_SCAN_TERMINATED ) {
		        throw new HyperscanTerminatedException(null);
		    } else
		        throw new HyperscanException( result );
		}
		// Closing flushes the stream, and the closed flag is set before its result is checked, so
		// the object stays closed even when closing reports an error.
		if( isLast ){
		    result= HsResult.ToEnum( Native.HyperscanCloseStream(__Stream, __Scratch, __HsCtx) );
			__IsClosed= true;
			if( result!= HsResult.HS_SUCCESS ){
	            if( result== HsResult.HS_SCAN_TERMINATED ) {
	                throw new HyperscanTerminatedException(null);
	            } else
	                throw new HyperscanException( result );
	        }
		}
	}
	
	
	
	/**
	 * Safe to call at any stage: it acts only on the parts the flags show to exist, and declares
	 * no checked exceptions.
	 */
	@Override
	public void close(){
		// Scratch, context and stream exist only once Init has succeeded; the database once
		// Compile has.
		if( __IsInitialized ){
			if( !__IsClosed ){
				// Closes a stream left open by a Feed that never passed isLast; errors are logged
				// rather than thrown.
				HsResult res= HsResult.ToEnum( Native.HyperscanCloseStream(__Stream, __Scratch, __HsCtx) );
                __IsClosed= true;
                if( res!= HsResult.HS_SUCCESS ) {
                    if( res== HsResult.HS_SCAN_TERMINATED )
                        AtolaLogger.WriteError( new HyperscanTerminatedException(null) );
                    AtolaLogger.WriteError( new HyperscanException( res) );
                }
			}
			
			// Scratch and context are freed here; the stream has already been closed, either by
			// the final Feed or just above.
			Native.HyperscanFreeScratch(__Scratch);
            Native.HyperscanFreeCtx(__HsCtx);
			__IsInitialized= false;
		}
		if( __IsCompiled ){
			Native.HyperscanFreeDatabase(__Db);
			__IsCompiled= false;
		}
	}

}
