package captions

import subtitle.EncodedSample

// Receives SEI captions: each output gets every caption sample.
class SeiConsumer(val outputs: List<MutableList<EncodedSample>>)
