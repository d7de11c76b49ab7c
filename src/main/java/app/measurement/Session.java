package app.measurement;

/**
 * A screen session: its index, its id and its name (which may be null).
 */
final class Session {

  final long index;
  final String id;
  final String name;

  Session(long index, String id, String name) {
    this.index = index;
    this.id = id;
    this.name = name;
  }
}
