// Stand-in for the database runtime this project imports (not served by any registry here): the
// annotations that the metadata files construct.
package com.ustadmobile.door.annotation

annotation class Trigger(
    val name: String,
    val order: Order,
    val events: Array<Event>,
    val on: On,
    val sqlStatements: Array<String>,
    val postgreSqlStatements: Array<String>,
    val conditionSql: String = "",
    val conditionSqlPostgres: String = "",
) {
    enum class Order { BEFORE, AFTER, INSTEAD_OF }
    enum class Event { INSERT, UPDATE, DELETE }
    enum class On { ENTITY, RECEIVEVIEW }
}

annotation class ReplicateEntity {
    enum class RemoteInsertStrategy { INSERT_INTO_RECEIVE_VIEW, CALLBACK }
}
