/*
 * Row whose fkValue joins to ExampleEntity2.uid in the DAO queries.
 */
package db2

class ExampleLinkEntity {

    var eeUid: Long = 0

    var fkValue: Long = 0

}
