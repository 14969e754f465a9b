/* Stand-in for Glide (com.bumptech.glide), served only as AARs needing unserved androidx AARs: the memory categories this tree sets. */
package com.bumptech.glide;

public enum MemoryCategory { LOW, NORMAL }
