/*
 * Emits the declaration characters one by one without touching the wrapped stream, then reads
 * through a lookahead buffer that is topped up to the longest pattern length. At each position
 * read() checks whether the buffer starts with a pattern. On a match it discards that many bytes
 * and tries again; otherwise one byte is moved to replayBytes and returned. Both array reads are
 * built on the single-byte read(), so they filter in the same way.
 */
package nl.bribelix.tfnxDroid.api;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;

            /**
             * Prepends an XML 1.1 declaration to the stream and drops every character
             * reference matching one of the patterns; a '.' in a pattern matches any single byte.
             */
            class CharRefFilterInputStream extends FilterInputStream {
                /**
                 * Lookahead bytes not yet returned. The end of the stream is stored as -1.
                 */
                private final LinkedList<Integer> pendingBytes = new LinkedList<>();
                /**
                 * Holds the one byte that has passed the pattern check and is returned next.
                 */
                private final LinkedList<Integer> replayBytes = new LinkedList<>();
                private final byte[][] entities = new byte[2][];
                /**
                 * This is 6, the length of "&#x1.;".
                 */
                private final int maxPatternLength;

                /**
                 * Returned character by character before any source byte. The cast from char to
                 * int works because every character is ASCII.
                 */
                private final String xmlDeclaration = "<?xml version=\"1.1\"?>";
                private boolean inDeclaration = true;
                private int declarationPos = 0;

                CharRefFilterInputStream(InputStream in) {
                    super(in);

                    try {
                        entities[0] = "&#x1.;".getBytes("UTF-8");
                        entities[1] = "&#x.;".getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    int max = 0;
                    for (byte[] entity : entities)
                        max = Math.max(max, entity.length);

                    this.maxPatternLength = max;
                }

                /**
                 * Tops the lookahead up to maxPatternLength bytes. It stops right after storing
                 * -1, so the end of the stream becomes a value in the buffer.
                 */
                private void fillBuffer() throws IOException {
                    while (pendingBytes.size() < maxPatternLength) {
                        int b = super.read();
                        pendingBytes.offer(b);

                        if (b == -1)
                            break;
                    }
                }

                /**
                 * Checks whether the lookahead starts with the pattern. The iterator advances even
                 * when a '.' meets a different byte, so positions stay aligned. For example,
                 * "&#x1F;" matches the first pattern, and "&#xB;" fails the first pattern at 'B'
                 * but matches the second.
                 */
                private boolean matchesPattern(byte[] pattern) {
                    Iterator<Integer> iterator = pendingBytes.iterator();

                    for (int i = 0; i < pattern.length; i++) {
                        if (iterator.hasNext() && pattern[i] == iterator.next())
                            continue;

                        if (pattern[i] != '.')
                            return false;
                    }
                    return true;
                }

                @Override
                public int read() throws IOException {
                    int b;
                    if (inDeclaration) {
                        // The declaration branch never reads from the wrapped stream.
                        b = xmlDeclaration.charAt(declarationPos++);

                        if (declarationPos == xmlDeclaration.length())
                            inDeclaration = false;
                    } else {
                        if (replayBytes.isEmpty()) {
                            fillBuffer();

                            for (byte[] entity : entities) {
                                if (matchesPattern(entity)) {
                                    for (byte ignored : entity)
                                        pendingBytes.remove();

                                    // The recursive call checks the new front of the buffer, so
                                    // references that follow each other are all dropped, one per
                                    // recursion level.
                                    return read();
                                }
                            }
                            // Without a match exactly one byte goes through, so a pattern that
                            // starts at the next byte is still found on the next call.
                            replayBytes.add(pendingBytes.remove());
                        }
                        // Returns -1 once the stored end marker reaches the front.
                        b = replayBytes.remove();
                    }
                    return b;
                }

                @Override
                public int read(byte[] b) throws IOException {
                    // Reads until the array is full or the stream ends. It returns the count, and
                    // -1 only when not even one byte was read.
                    int i = 0;
                    while (i < b.length) {
                        int j = read();

                        if (j != -1)
                            b[i] = (byte) j;
                        else {
                            if (i == 0)
                                i = -1;
                            break;
                        }
                        i++;
                    }
                    return i;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // Parsers that read into part of a buffer get the same bytes as read(byte[]).
                    byte[] part = new byte[len];
                    int n = read(part);
                    // Copies only when bytes were read, so a return of -1 leaves b unchanged.
                    if (n > 0)
                        System.arraycopy(part, 0, b, off, n);
                    return n;
                }
            }
