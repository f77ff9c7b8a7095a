package db2

import com.ustadmobile.door.jdbc.ext.getIntNullable
import java.sql.ResultSet

class FindSingleNullablePrimitiveRowMapper(private val _resultSet: ResultSet): (ResultSet) -> Int? {
    override fun invoke(it: ResultSet): Int? {
         // Typed Int?, unlike the getInt-based mappers, so callers can receive null.
         return _resultSet.getIntNullable(1)
    }
}
