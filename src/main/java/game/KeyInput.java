package game;

import java.util.Vector;

/**
 * The queue of pressed keys. While active, keys of the allowed character types are typed into the
 * buffer and queued with state 1; all other keys are queued with state 0.
 */
public final class KeyInput
{
	/** The typed text, at most 8 characters. */
	public StringBuffer buffer = new StringBuffer();
	
	/** Whether keys are queued. */
	public boolean pending = false;
	
	/** The state of the key last taken: 0 a command key, 1 a typed character. */
	public int state = 0;
	
	private boolean active = false;
	
	/** The allowed character types: 1 letters, 2 digits. */
	private int types = 0;
	
	/** The queued keys, each a char and its state. */
	private Vector queue = new Vector();
	
	public synchronized void setActive(boolean aActive, int aTypes)
	{
		active = aActive;
		types = aTypes;
	}
	
	/** Queues a key, typing it into the buffer when its type is allowed. */
	public synchronized void add(char aKey)
	{
		boolean typed = active && (
			((types & 1) != 0 && (Character.isUpperCase(aKey) || Character.isLowerCase(aKey))) ||
			((types & 2) != 0 && Character.isDigit(aKey)));
		if (typed && buffer.length() < 8)
			buffer.append(aKey);
		queue.addElement(new int[] { aKey, typed ? 1 : 0 });
		pending = true;
	}
	
	/** Takes the oldest key, sets the state to its state and returns it. */
	public synchronized char nextKey()
	{
		int[] key = (int[])queue.elementAt(0);
		queue.removeElementAt(0);
		pending = !queue.isEmpty();
		state = key[1];
		return (char)key[0];
	}
	
	public synchronized void reset()
	{
		queue.removeAllElements();
		pending = false;
	}
}
