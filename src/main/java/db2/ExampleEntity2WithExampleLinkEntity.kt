/*
 * ExampleEntity2 plus the link row, which a LEFT JOIN may leave null.
 */
package db2

class ExampleEntity2WithExampleLinkEntity : ExampleEntity2() {

    var link: ExampleLinkEntity? = null

}
