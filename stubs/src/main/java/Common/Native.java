/*
 * Stand-in for the unit's native library, which can't be had: the same calls, done in Java over the
 * served packages (Hyperscan's JavaCPP bindings, BouncyCastle digests, lz4-java). Handles are the
 * library objects' native addresses.
 */
package Common;

import Common.Regex.HyperscanCompileError;
import Common.Regex.HyperscanCompileResult;
import Common.Regex.HyperscanExpressionExtensions;
import Common.Regex.HyperscanRegex;
import com.gliwka.hyperscan.jni.hs_compile_error_t;
import com.gliwka.hyperscan.jni.hs_database_t;
import com.gliwka.hyperscan.jni.hs_expr_ext_t;
import com.gliwka.hyperscan.jni.hs_scratch_t;
import com.gliwka.hyperscan.jni.hs_stream_t;
import com.gliwka.hyperscan.jni.hyperscan;
import com.gliwka.hyperscan.jni.match_event_handler;
import com.google.common.base.Throwables;
import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.EncodableDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import static com.gliwka.hyperscan.jni.hyperscan.*;

public final class Native
{
	/* Databases, scratches and streams by address. */
	private static final Map<Long, Pointer> __Hs= new ConcurrentHashMap<>();
	private static final Map<Long, Ctx> __Ctxs= new ConcurrentHashMap<>();
	private static final Map<Integer, ExtendedDigest> __Digests= new ConcurrentHashMap<>();
	private static final Map<Integer, long[]> __Entropy= new ConcurrentHashMap<>();

	/* A scan context: the regex its matches go to; its token's address is the handle. */
	private static final class Ctx
	{
		final BytePointer Token= new BytePointer(1);
		final HyperscanRegex Owner;
		Throwable Error;

		Ctx(HyperscanRegex owner)
		{
			Owner= owner;
		}
	}

	/* Made on the first scan: the one match handler, and the regex's private callback it calls. */
	private static final class Hs
	{
		static final Method Callback;
		static final match_event_handler OnMatch;

		static
		{
			try
			{
				Callback= HyperscanRegex.class.getDeclaredMethod("HyperscanCallback", int.class, long.class, long.class);
				Callback.setAccessible(true);
			}
			catch( NoSuchMethodException e )
			{
				throw new ExceptionInInitializerError(e);
			}
			OnMatch= new match_event_handler()
			{
				@Override
				public int call(int id, long from, long to, int flags, Pointer context)
				{
					final Ctx ctx= __Ctxs.get(context.address());
					try
					{
						return (Integer) Callback.invoke(ctx.Owner, id, from, to);
					}
					catch( InvocationTargetException e )
					{
						// Kept and thrown once the library call returns; the scan stops.
						ctx.Error= e.getCause();
					}
					catch( IllegalAccessException e )
					{
						ctx.Error= e;
					}
					return 1;
				}
			};
		}
	}

	private Native()
	{
	}

	public static HyperscanCompileResult HyperscanCompile(String[] patterns, HyperscanExpressionExtensions[] extensions, int[] flags, int mode)
	{
		Loader.load(hyperscan.class);
		final int count= patterns.length;
		final Pointer[] exts= new Pointer[count];
		final IntPointer ids= new IntPointer(count);
		for( int i=0; i< count; i++ )
		{
			ids.put(i, i);
			exts[i]= extensions== null? null: Extension(extensions[i]);
		}
		final PointerPointer db= new PointerPointer(1);
		final PointerPointer<hs_compile_error_t> error= new PointerPointer<>(1);
		final int result= hs_compile_ext_multi(new PointerPointer(patterns, StandardCharsets.UTF_8), new IntPointer(flags), ids,
				new PointerPointer(exts), count, mode, null, db, error);
		if( result!= 0 )
		{
			final hs_compile_error_t e= error.get(hs_compile_error_t.class, 0);
			if( e== null || e.isNull() )
				return new HyperscanCompileResult(result, null, 0);
			final HyperscanCompileError compileError= new HyperscanCompileError(e.message().getString(), e.expression());
			hs_free_compile_error(e);
			return new HyperscanCompileResult(result, compileError, 0);
		}
		return new HyperscanCompileResult(0, null, Keep(db.get(hs_database_t.class, 0)));
	}

	/* A set parameter (non-zero) gets its flag. */
	private static hs_expr_ext_t Extension(HyperscanExpressionExtensions x)
	{
		final hs_expr_ext_t e= new hs_expr_ext_t();
		e.flags((x.MinOffset()!= 0? HS_EXT_FLAG_MIN_OFFSET: 0) | (x.MaxOffset()!= 0? HS_EXT_FLAG_MAX_OFFSET: 0)
				| (x.MinLength()!= 0? HS_EXT_FLAG_MIN_LENGTH: 0) | (x.EditDistance()!= 0? HS_EXT_FLAG_EDIT_DISTANCE: 0)
				| (x.HammingDistance()!= 0? HS_EXT_FLAG_HAMMING_DISTANCE: 0));
		return e.min_offset(x.MinOffset()).max_offset(x.MaxOffset()).min_length(x.MinLength())
				.edit_distance(x.EditDistance()).hamming_distance(x.HammingDistance());
	}

	private static long Keep(Pointer p)
	{
		__Hs.put(p.address(), p);
		return p.address();
	}

	public static long HyperscanAllocScratch(long db)
	{
		final PointerPointer out= new PointerPointer(1);
		out.put(0, (Pointer) null);
		return hs_alloc_scratch((hs_database_t) __Hs.get(db), out)== 0? Keep(out.get(hs_scratch_t.class, 0)): 0;
	}

	public static long HyperscanAllocCtx(HyperscanRegex owner)
	{
		final Ctx ctx= new Ctx(owner);
		__Ctxs.put(ctx.Token.address(), ctx);
		return ctx.Token.address();
	}

	public static long HyperscanOpenStream(long db)
	{
		final PointerPointer out= new PointerPointer(1);
		return hs_open_stream((hs_database_t) __Hs.get(db), 0, out)== 0? Keep(out.get(hs_stream_t.class, 0)): 0;
	}

	/* Scans data from its position to its limit; matches go to the context's regex. */
	public static int HyperscanScanStream(long stream, long scratch, long ctx, ByteBuffer data)
	{
		final Ctx c= __Ctxs.get(ctx);
		return Rethrow(c, hs_scan_stream((hs_stream_t) __Hs.get(stream), new BytePointer(data), data.remaining(), 0,
				(hs_scratch_t) __Hs.get(scratch), Hs.OnMatch, c.Token));
	}

	/* Reports the matches that end with the data and frees the stream. */
	public static int HyperscanCloseStream(long stream, long scratch, long ctx)
	{
		final Ctx c= __Ctxs.get(ctx);
		return Rethrow(c, hs_close_stream((hs_stream_t) __Hs.remove(stream), (hs_scratch_t) __Hs.get(scratch), Hs.OnMatch, c.Token));
	}

	private static int Rethrow(Ctx ctx, int result)
	{
		final Throwable error= ctx.Error;
		ctx.Error= null;
		if( error!= null )
		{
			Throwables.throwIfUnchecked(error);
			throw new RuntimeException(error);
		}
		return result;
	}

	public static void HyperscanFreeScratch(long scratch)
	{
		hs_free_scratch((hs_scratch_t) __Hs.remove(scratch));
	}

	public static void HyperscanFreeDatabase(long db)
	{
		hs_free_database((hs_database_t) __Hs.remove(db));
	}

	public static void HyperscanFreeCtx(long ctx)
	{
		final Ctx c= __Ctxs.remove(ctx);
		if( c!= null )
			c.Token.close();
	}

	/* type is the HashType ordinal: MD5, SHA-1, SHA-224, SHA-256, SHA-384, SHA-512, SHA3-256. */
	private static ExtendedDigest NewDigest(int type, byte[] s)
	{
		switch( type )
		{
			case 0: return s== null? new MD5Digest(): new MD5Digest(s);
			case 1: return s== null? new SHA1Digest(): new SHA1Digest(s);
			case 2: return s== null? new SHA224Digest(): new SHA224Digest(s);
			case 3: return s== null? new SHA256Digest(): new SHA256Digest(s);
			case 4: return s== null? new SHA384Digest(): new SHA384Digest(s);
			case 5: return s== null? new SHA512Digest(): new SHA512Digest(s);
			case 6: return s== null? new SHA3Digest(256): new SHA3Digest(s);
			default: throw new IllegalArgumentException("type");
		}
	}

	public static void Create(int index, int type)
	{
		__Digests.put(index, NewDigest(type, null));
	}

	/* Hashes the first size bytes of data. */
	public static void Update(int index, ByteBuffer data, int size)
	{
		final byte[] bytes= new byte[size];
		data.get(0, bytes);
		__Digests.get(index).update(bytes, 0, size);
	}

	/**
	 * The saved state is the library's encoded state, unprocessed bytes included. It is always longer
	 * than the size the caller reserves, so Resume reads all of it, not only bytesCount.
	 */
	public static byte[] GetState(int index, int type, int size)
	{
		return ((EncodableDigest) __Digests.get(index)).getEncodedState();
	}

	public static void Resume(int index, int type, byte[] state, int bytesCount)
	{
		__Digests.put(index, NewDigest(type, state));
	}

	/* Finishing resets the hash object. */
	public static byte[] GetFinalResult(int index)
	{
		final ExtendedDigest digest= __Digests.get(index);
		final byte[] result= new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return result;
	}

	public static void CreateEntropyArray(int index)
	{
		__Entropy.put(index, new long[256]);
	}

	/* Adds the first size bytes of data to the index's 256-bucket histogram. */
	public static void CalculateBytesCount(ByteBuffer data, int size, int index)
	{
		final long[] counts= __Entropy.get(index);
		for( int i=0; i< size; i++ )
			counts[data.get(i)& 0xFF]++;
	}

	public static long[] FinalizeEntropyArray(int index)
	{
		return __Entropy.remove(index);
	}

	public static void FillRandomly(ByteBuffer buffer, int size)
	{
		final byte[] bytes= new byte[size];
		ThreadLocalRandom.current().nextBytes(bytes);
		buffer.put(0, bytes);
	}

	/* Raw LZ4 block of src's first srcSize bytes at dst's start; 0 if it is over maxPercent of srcSize. */
	public static int CompressBufferLZ4(ByteBuffer src, int srcSize, ByteBuffer dst, int maxPercent)
	{
		try
		{
			return LZ4Factory.fastestInstance().fastCompressor().compress(src, 0, srcSize, dst, 0,
					(int) Math.min(dst.capacity(), (long) srcSize* maxPercent/ 100));
		}
		catch( LZ4Exception e )
		{
			return 0;
		}
	}

	/* The USB port reset is logged and handed to the stand-in OS (Hardware.Linux). */
	public static void UsbReset(String usbDevicePath)
	{
		AtolaLogger.Write("USB port reset (stand-in): "+ usbDevicePath);
		Hardware.Linux.UsbReset(usbDevicePath);
	}
}
