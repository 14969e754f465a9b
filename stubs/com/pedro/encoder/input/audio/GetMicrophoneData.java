// Stand-in for RootEncoder's com.pedro.encoder.input.audio.GetMicrophoneData: the receiver of an audio source's data (the tree calls none of its members).
package com.pedro.encoder.input.audio;

public interface GetMicrophoneData {}
