/*
 * Declares an empty abstract DAO type with no members.
 */
package db2

abstract class ExampleDaoWithInterface
