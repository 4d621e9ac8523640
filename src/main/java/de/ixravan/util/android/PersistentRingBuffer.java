package de.ixravan.util.android;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * PersistentRingBuffer
 * This ring buffer has a fixed size and persists its contents.
 */
public class PersistentRingBuffer {
	private static final boolean DEBUG = false;

    public List<Object> buffer;
    private File       bufferFile;
    /**
     * Upper bound used by push; trimming happens before the append, so it keeps room for one.
     */
    private int        size;      // number of slots in the buffer
    private Comparator comparator; // comparator used to detect an already stored object

    /**
     * PersistentRingBuffer
     *
     * @param [in] int size: the number of elements buffered
     * @param [in] File bufDir containing the buffer file
     * @return -
     */
    public PersistentRingBuffer(int size, File bufDir) throws IOException {
	// Without a comparator isLast is always false, and pop with an element would throw
	// NullPointerException in dropFirst.
	this(size, bufDir, null);
    }

    /**
     * PersistentRingBuffer
     *
     * @param [in] int size: the number of elements buffered
     * @param [in] File bufDir: directory with buffer file
     * @param [in] Comparator comp: comp for detecting already stored element
     * @return -
     */
    public PersistentRingBuffer(int size, File bufDir, Comparator comp) throws IOException {
        this.size   = size;
        buffer = new LinkedList<Object>();
        comparator = comp;

        // make sure directory exists
        bufDir.mkdirs();

        // Fixed file name, so two buffers on the same directory overwrite each other's file.
        bufferFile = new File(bufDir.getAbsolutePath() + File.separator + ".buffer.ser");
        // if buffer file doesnt exist initialze it
        if (!bufferFile.exists()) {
            // Writes an empty stream so the first readBuffer opens a valid header.
            bufferFile.createNewFile();
            writeBuffer();
        }
        readBuffer();
    }

    /**
     * size
     *
     * @param -
     * @return int size: the number of buffered objects
     */
    public int size() {
        return buffer.size();
    }

    /**
     * dropFirst
     *
     * @param -
     * @return Object first: the first object (slot) in the buffer
     */
    private Object dropFirst() {
	return dropFirst(null);
    }

    /**
     * dropFirst
     * if given element, removes from first only if equal
     *
     * @param [in] Object element
     * @return Object first: the first object in the buffer or null
     */
    private Object dropFirst(Object element) {
        synchronized(buffer) {
            // Returns null on empty instead of throwing; pop checks emptiness itself first.
            if (buffer.size() <= 0)
                return null;
	    
	    // A non-null element is removed only if the comparator says the head equals it, so a
	    // caller can confirm the item it peeked.
	    if (element != null &&
		comparator.compare(buffer.get(0), element) != 0)
		return null;

            return buffer.remove(0);
        }
    }

    /**
     * dropLast
     *
     * @param -
     * @return Object last: the last object (slot) in the buffer
     */
    private Object dropLast() {
        synchronized(buffer) {
            // Throws IndexOutOfBoundsException on empty; push calls this only after isLast found a
            // last element.
            return buffer.remove(buffer.size()-1);
        }
    }

    /**
     * appendTail
     *
     * @param [in] Object obj: the object to append
     * @return -
     */
    private void appendTail(Object obj) {
        synchronized(buffer) {
            buffer.add(obj );
        }
    }

    /**
     * isLast
     *
     * @param [in] Object obj: the object to check
     * @return boolean true|false
     */
    private boolean isLast(Object obj) {
        // With no comparator, duplicate detection is off and every push appends.
        if (comparator == null)
            return false;
        synchronized(buffer) {
            if (buffer.size() <= 0) 
                return false;

	    if (comparator.compare(buffer.get(buffer.size() - 1), obj) == 0)
                return true;
            else
                return false;
        }
    }

    /**
     * push 
     *
     * @param [in] Object obj: the object to append
     * @return boolean true|false
     */
    public synchronized boolean push(Object obj) {
        if (obj == null)
            throw new NullPointerException("parameter may not be null");

        synchronized(buffer) {

	    // An object equal to the current tail replaces it, so repeating the same push keeps one
	    // entry, the newest.
	    if (isLast(obj)) {
		dropLast();
	    }
	    
            // Trims while size or more entries exist, then appends; with size 3 and 3 stored,
            // the first is dropped and the buffer ends at 3.
            while (buffer.size() >= size) {
		dropFirst();
	    }
	
            appendTail(obj);
            // Every push rewrites the whole file; an IOException is printed and the in-memory
            // state still changes.
            writeBuffer();
            return true;
        }
    }

    /**
     * pop 
     *
     * @param -
     * @return Object obj: the first object in the list;
     *         throws NoSuchElementException if empty
     */
    public synchronized Object pop() {
	return pop(null);
    }

    /**
     * pop 
     * if given element, remove only if equal
     *
     * @param [in] element to remove from buffer if first
     * @return Object obj: the first object in the list 
     *         or null if it does not match the given element;
     *         throws NoSuchElementException if empty
     */
    public synchronized Object pop(Object element) {
        synchronized(buffer) {
            if (buffer.size() <= 0)
                throw new NoSuchElementException();
            // Returns null without writing when the head does not match; the buffer is unchanged.
            Object dropped = dropFirst(element);
	    if (dropped != null)
		writeBuffer();
            return dropped;
        }
    }

    /**
     * peek
     *
     * @param -
     * @return Object obj: the first object in the list 
     */
    public synchronized Object peek() {
        // Reads without the buffer lock, unlike pop.
        if (buffer.size() <= 0)
            throw new NoSuchElementException();
        return buffer.get(0);
    }
  
    /**
     * writeBuffer
     *
     * @param -
     * @return -
     */
    protected void writeBuffer() {
        try {
            synchronized(buffer) {
                try (ObjectOutputStream oos =
                    new ObjectOutputStream(new FileOutputStream(bufferFile))) {
                    for (Object obj : buffer)
                        oos.writeObject(obj);
                    oos.flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * readBuffer
     *
     * @param -
     * @return -
     */
    protected void readBuffer() {
        // if file doent exists cant recover anything from persistent storage
        if (!bufferFile.exists())
            return;

        synchronized(buffer) {
            buffer.clear();
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(bufferFile));
                while (true) {
		    // A stored null ends reading early; push rejects null, so only EOFException normally
		    // stops the loop.
		    Object obj = ois.readObject();
		    if (obj == null)
			break;
                    buffer.add(obj);
		}
            } catch (EOFException eofe) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ois != null)
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
    }
}
