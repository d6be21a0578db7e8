/*
 * Tests CopyBufferManager, a shared singleton, so each test first calls Configure to reset its
 * buffer count, size and native port lists. The tests check that a buffer with several users is
 * free only after each user frees it, and that port and common allocations stay apart. They also
 * check that allocation waits for a freed buffer and then fails after a timeout, and that a buffer
 * is compressed only when LZ4 shrinks it.
 */
package Common.Buffers;

import static org.junit.jupiter.api.Assertions.*;

import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.util.Random;

import net.jpountz.lz4.LZ4Factory;

import org.junit.jupiter.api.Test;

class CopyBufferManagerTest
{
	private static final CopyBufferManager CBM= CopyBufferManager.Instance();
	private static final int MIB2= 0x200000;

	/**
	 * Two 4096-byte native buffers for one port, indexed firstIndex and firstIndex+1, so Port(0)
	 * and Port(2) give indexes 0 to 3.
	 */
	private static CopyBuffer[] Port(int firstIndex)
	{
		return new CopyBuffer[]{ new CopyBuffer(4096, "n"+ firstIndex, firstIndex), new CopyBuffer(4096, "n"+ (firstIndex+ 1), firstIndex+ 1) };
	}

	@Test
	void AllocatesAndFreesCommonAndPortBuffers() throws Exception
	{
		CBM.Configure(2, 4096, ImmutableList.of(Port(0), Port(2)));
		final Object owner= new Object();
		final CopyBuffer shared= CBM.AllocateCommonBuffer(2, owner);
		CBM.Free(shared);
		assertFalse(shared.IsFree(), "one of two users still holds it");
		CBM.Free(shared);
		assertTrue(shared.IsFree());

		// An allocatable that returns 1 takes from the second port (native buffers 2 and 3); one
		// that returns -1 takes from the common pool.
		final CopyBufferAllocatable port1= () -> 1, common= () -> -1;
		final CopyBuffer a= CBM.Allocate(port1), b= CBM.Allocate(port1), c= CBM.Allocate(common);
		assertTrue(a.IsNative() && !c.IsNative());
		assertNotSame(a, b);
		assertSame(b, CBM.NativeBuffer(3));
		// A native buffer is expected to report 2 MiB, not the 4096 bytes it was built with.
		assertEquals(MIB2, a.Size());
		CBM.FreeAll(port1);
		assertTrue(a.IsFree() && b.IsFree());
		assertFalse(c.IsFree());
		CBM.Free(c);
		assertFalse(CBM.IsAnyBufferAllocated());

		// No native list at all.
		CBM.Configure(1, 4096, null);
		CBM.AllocateCommonBuffer(1, owner);
		CBM.FreeAll(owner);
		assertFalse(CBM.IsAnyBufferAllocated());
	}

	@Test
	void AllocationWaitsForAFreeBufferThenTimesOut() throws Exception
	{
		CBM.Configure(1, 512, ImmutableList.of());
		final CopyBuffer held= CBM.AllocateCommonBuffer(1, this);
		new Thread(() -> {
			try{ Thread.sleep(200); }catch( InterruptedException e ){ }
			CBM.Free(held);
		}).start();
		// The other thread frees held after 200 ms, so this allocation waits and gets the same
		// buffer back.
		assertSame(held, CBM.AllocateCommonBuffer(1, this), "freed while waiting");

		final long start= System.nanoTime();
		final CopyBufferAllocationException e= assertThrows(CopyBufferAllocationException.class, () -> CBM.AllocateCommonBuffer(1, this));
		assertTrue(e.getMessage().contains("timeout"));
		// With the only buffer held, the allocation gives up only after at least 2.5 seconds.
		assertTrue(System.nanoTime()- start>= 2_500_000_000L);
	}

	@Test
	void CompressesOnlyWhenItPays() throws Exception
	{
		CBM.Configure(2, MIB2, ImmutableList.of());
		final Object owner= new Object();
		final byte[] data= "LBA 1234 sector data. ".repeat(5000).getBytes();
		final CopyBuffer source= CBM.AllocateCommonBuffer(1, owner);
		final DiskResultWithData ok= DiskResultWithData.Create(DiskResult.Ok, 0);
		source.FillBuffer(data);
		source.SetResultAndSize(ok, data.length);

		final CopyBuffer packed= CBM.AllocateCompressedBuffer(source, owner);
		assertNotSame(source, packed);
		assertTrue(source.IsFree() && packed.IsByteBufferCompressed());
		assertSame(ok, packed.Result());
		assertTrue(packed.Size()< data.length* 3/ 4);
		final byte[] back= new byte[data.length];
		LZ4Factory.fastestInstance().safeDecompressor().decompress(packed.Buffer(), 0, packed.Size(), ByteBuffer.wrap(back), 0, back.length);
		assertArrayEquals(data, back);
		CBM.Free(packed);

		final byte[] noise= new byte[65536];
		new Random(1).nextBytes(noise);
		final CopyBuffer random= CBM.AllocateCommonBuffer(1, owner);
		random.FillBuffer(noise);
		// Random bytes don't compress, so the source buffer comes back as it is.
		assertSame(random, CBM.AllocateCompressedBuffer(random, owner));
		assertFalse(random.IsByteBufferCompressed());
		// Only random still holds a buffer, because the destination taken for the compression
		// attempt was released.
		assertTrue(CBM.GetBuffersState().startsWith("[1/2]"), "the unused destination is free again");
	}
}
