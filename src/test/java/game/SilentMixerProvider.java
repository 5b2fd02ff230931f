/*
 * Gives Java Sound a single mixer on a machine without sound hardware, built as a dynamic proxy
 * that answers by method name. Its lines are further proxies, each handled by its own SilentLine,
 * which records the format and buffer size given to open. Each write sleeps until the frames
 * written so far would have finished playing at the format's rate. A player fed through such a
 * line therefore starts, runs in real time and ends as on a sound card.
 */
package game;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound output for a machine with none, for the tests and tries only (registered under
 * src/test/resources/META-INF/services): one mixer whose SourceDataLine takes the samples at the
 * line's rate and throws them away, so that MicroEmulator's MIDI player can open.
 */
public class SilentMixerProvider extends MixerProvider
{
	/**
	 * Mixer.Info's constructor is protected, so it is reached through an empty anonymous subclass.
	 */
	static final Mixer.Info INFO = new Mixer.Info("Silent", "game tests", "throws the sound away", "1") {};
	
	private final Mixer mixer = (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class },
		new InvocationHandler() { public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable {
			String name = aMethod.getName();
			if (name.equals("getMixerInfo"))
				return INFO;
			if (name.equals("isLineSupported"))
				return Boolean.valueOf(((Line.Info) aArgs[0]).getLineClass() == SourceDataLine.class);
			if (name.equals("getLine"))
				return Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { SourceDataLine.class }, new SilentLine());
			if (name.equals("getMaxLines"))
				return Integer.valueOf(-1);
			return Object.class.equals(aMethod.getDeclaringClass()) ? aMethod.invoke(this, aArgs) : null;
		} });
	
	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { INFO };
	}
	
	public Mixer getMixer(Mixer.Info aInfo)
	{
		// The check is by identity, so only the INFO instance this provider hands out gets the
		// mixer.
		return aInfo == INFO ? mixer : null;
	}
	
	/** The line: written frames wait until the line's clock reaches them. */
	static final class SilentLine implements InvocationHandler
	{
		private AudioFormat format;
		private int bufferSize;
		/**
		 * frames counts the frames written since open, and start is the open time in milliseconds.
		 * Together they set when each write may return.
		 */
		private long frames, start;
		private boolean running;
		
		public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable
		{
			String name = aMethod.getName();
			if (name.equals("open"))
			{
				format = (AudioFormat) aArgs[0];
				bufferSize = ((Integer) aArgs[1]).intValue();
				start = System.currentTimeMillis();
			}
			else if (name.equals("isOpen"))
				return Boolean.valueOf(format != null);
			else if (name.equals("close"))
				format = null;
			else if (name.equals("start"))
				running = true;
			else if (name.equals("isActive"))
				return Boolean.valueOf(running);
			else if (name.equals("getFormat"))
				return format;
			else if (name.equals("getBufferSize"))
				return Integer.valueOf(bufferSize);
			else if (name.equals("write"))
			{
				int length = ((Integer) aArgs[2]).intValue();
				frames += length / format.getFrameSize();
				// For example, at 44100 Hz with 4-byte frames, a write of 17640 bytes adds 4410
				// frames, so it becomes due 100 ms after open.
				long due = start + (long) (frames * 1000 / format.getFrameRate());
				// A write that arrives after its due time returns at once. Math.max keeps the
				// delay at zero, because Thread.sleep rejects negative values.
				Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
				return Integer.valueOf(length);
			}
			else if (Object.class.equals(aMethod.getDeclaringClass()))
				return aMethod.invoke(this, aArgs);
			return null;
		}
	}
}
