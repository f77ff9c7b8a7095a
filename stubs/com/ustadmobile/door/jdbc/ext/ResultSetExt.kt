// Stand-in for the database runtime this project imports (not served by any registry here): result
// set mapping, nullable getters and setters, and statements run off the caller's thread.
package com.ustadmobile.door.jdbc.ext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

inline fun <R> ResultSet.useResults(block: (ResultSet) -> R): R = use(block)

inline fun <T> ResultSet.mapRows(block: (ResultSet) -> T): List<T> {
    val list = mutableListOf<T>()
    while(next()) {
        list += block(this)
    }
    return list
}

inline fun <T> ResultSet.mapNextRow(defaultVal: T, block: (ResultSet) -> T): T {
    return if(next()) block(this) else defaultVal
}

/**
 * The row must exist: no row is an error.
 */
inline fun <T> ResultSet.mapNextRow(block: (ResultSet) -> T): T {
    if(!next())
        throw NullPointerException("No row in the result where one was required")
    return block(this)
}

fun ResultSet.getIntNullable(columnName: String): Int? = getInt(columnName).takeUnless { wasNull() }
fun ResultSet.getIntNullable(columnIndex: Int): Int? = getInt(columnIndex).takeUnless { wasNull() }
fun ResultSet.getLongNullable(columnName: String): Long? = getLong(columnName).takeUnless { wasNull() }
fun ResultSet.getLongNullable(columnIndex: Int): Long? = getLong(columnIndex).takeUnless { wasNull() }
fun ResultSet.getBooleanNullable(columnName: String): Boolean? = getBoolean(columnName).takeUnless { wasNull() }
fun ResultSet.getBooleanNullable(columnIndex: Int): Boolean? = getBoolean(columnIndex).takeUnless { wasNull() }

fun PreparedStatement.setIntNullable(index: Int, value: Int?) {
    if(value == null) setNull(index, Types.INTEGER) else setInt(index, value)
}

fun PreparedStatement.setBooleanNullable(index: Int, value: Boolean?) {
    if(value == null) setNull(index, Types.BOOLEAN) else setBoolean(index, value)
}

suspend fun PreparedStatement.executeQueryAsyncKmp(): ResultSet = withContext(Dispatchers.IO) { executeQuery() }

suspend fun PreparedStatement.executeUpdateAsyncKmp(): Int = withContext(Dispatchers.IO) { executeUpdate() }
