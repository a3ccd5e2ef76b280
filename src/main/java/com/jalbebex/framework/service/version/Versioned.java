/*
 * Marks types comparable with other Versioned values; declares nothing further.
 */
package com.jalbebex.framework.service.version;

interface Versioned extends Comparable<Versioned> {
}
