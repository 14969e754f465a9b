package stream

/** The audio output a caller asks for; AUTO lets RouteSelector choose. */
enum class AudioRoute { AUTO, SPEAKER, EARPIECE }
