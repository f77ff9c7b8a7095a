/*
 * ExampleSyncableEntity plus a nullable embedded OtherSyncableEntity, as returned by
 * findAllWithOtherByUid.
 */
package db2

class ExampleSyncableEntityWithOtherSyncableEntity : ExampleSyncableEntity() {

    var embeddedOse: OtherSyncableEntity? = null

}
