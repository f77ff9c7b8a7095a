/*
 * Abstract data access for CompositePkEntity: insert, update, delete, and lookup by two codes.
 */
package garribex

abstract class CompositePkDao {

    abstract fun insert(entity: CompositePkEntity)

    abstract fun update(entity: CompositePkEntity)

    abstract fun delete(entity: CompositePkEntity)

    abstract fun findByPKs(code1: Long, code2: Long): CompositePkEntity?
}
