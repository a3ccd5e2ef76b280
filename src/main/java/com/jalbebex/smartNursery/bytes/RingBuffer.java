/*
 * Stores bytes in a fixed-size circular array whose writes wrap past the end and overwrite the
 * oldest data when full. Write and read both lock the data array, and write calls read to discard
 * old bytes, which works because Java monitors are reentrant. readPos, writePos and size together
 * describe the stored bytes, and size tells full from empty when the two positions meet.
 */
package com.jalbebex.smartNursery.bytes;

public class RingBuffer {
    private byte[] data;
    /**
     * size counts stored bytes, from 0 to capacity, while readPos and writePos stay within 0 to
     * capacity - 1.
     */
    private int capacity, writePos, readPos, size;

    public RingBuffer(int capacity) {
        data = new byte[capacity];
        this.capacity = capacity;
        writePos = 0;
        readPos = 0;
        size = 0;
    }

    public boolean isEmpty() {
        return readPos == writePos && size == 0;
    }

    public void clear() {
        writePos = 0;
        readPos = 0;
        size = 0;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getSize() {
        return size;
    }

    public int write(byte[] bytes) {
        return write(bytes, bytes.length);
    }

    public int write(byte[] bytes, int offset, int length) {
        return write(bytes, length);
    }

    public int write(byte[] bytes, int size) {
        synchronized (data) {
            // Input longer than the buffer keeps only its last capacity bytes: with capacity 8 and
            // 10 incoming bytes, bytes 2 to 9 are kept.
            if (size > capacity) {
                byte[] newBytes = new byte[capacity];
                System.arraycopy(bytes, size - capacity, newBytes, 0, capacity);
                size = capacity;
                bytes = newBytes;
            }

            // Room is made by reading the surplus into a scratch array: with capacity 8, 6 stored
            // and 4 incoming, the 2 oldest bytes are dropped.
            if (this.size + size > capacity) {
                read(new byte[this.size + size - capacity]); //drops the oldest bytes
            }

            if (writePos + size < capacity) {
                System.arraycopy(bytes, 0, data, writePos, size);
                writePos += size;
            } else {
                // Wrapping copy: with capacity 8, writePos 6 and 4 bytes, 2 go to indices 6 and 7,
                // 2 go to indices 0 and 1, and writePos becomes 2.
                int cut = capacity - writePos;
                System.arraycopy(bytes, 0, data, writePos, cut);
                System.arraycopy(bytes, cut, data, 0, size - cut);
                writePos = size - cut;
            }

            this.size += size;
            return size;
        }
    }

    public int read(byte[] bytes) {
        return read(bytes, bytes.length);
    }

    public int read(byte[] bytes, int size) {
        synchronized (data) {
            // Returns -1 when nothing is stored, otherwise the count copied, which is at most the
            // stored size.
            if (isEmpty()) {
                size = -1;
            } else {
                if (this.size < size) {
                    size = this.size;
                }

                if (readPos + size < capacity) {
                    System.arraycopy(this.data, readPos, bytes, 0, size);
                    readPos += size;
                } else {
                    int cut = capacity - readPos;
                    System.arraycopy(this.data, readPos, bytes, 0, cut);
                    System.arraycopy(this.data, 0, bytes, cut, size - cut);
                    readPos = size - cut;
                }

                this.size -= size;
            }
            return size;
        }
    }

    public byte peek(int offset) {
        int writePos = this.writePos;
        synchronized (data) {
            if (isEmpty())
                return Byte.MIN_VALUE;
            else {
                // The offset counts from the oldest byte, and the position wraps once past the end
                // of the array.
                int pos = readPos + offset;

                if (pos >= capacity)
                    pos -= capacity;

                return data[pos];
            }
        }
    }
}
