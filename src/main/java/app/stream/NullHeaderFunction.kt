package app.stream
