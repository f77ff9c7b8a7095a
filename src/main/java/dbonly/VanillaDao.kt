package dbonly

/**
 * No query is declared on this DAO yet.
 */
abstract class VanillaDao
