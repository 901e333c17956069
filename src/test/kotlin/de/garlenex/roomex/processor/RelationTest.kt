/*
 * Tests the relation processors through full KSP runs. It covers generating the relation entity
 * for an owning property, accepting valid pairs, and the error for each rule on relation
 * properties and on mappedWith. Failing cases go through assertErrors, since one bad property can
 * raise more messages than the one under test.
 */
package de.garlenex.roomex.processor

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource

class RelationTest {

    /**
     * containsAll ignores order and extra errors; on failure the message shows everything
     * reported.
     */
    private fun assertErrors(result: KspResult, vararg expected: Pair<String, String?>) =
        assertTrue(result.errors.containsAll(expected.toList()), "errors: ${result.errors}")

    @Test
    fun `the owning side writes the relation entity, the mappedWith side names the same one`() {
        // name = "main" replaces the property name in the table name. The table name authors, plus
        // main, plus profile (Profile has no tableName) gives rel_authors_main_profile.
        val result = runKsp("""
            @Entity(tableName = "authors") @AutoDao
            class Author : RoomExEntity { @OneToOneEx(name = "main") @Ignore var mainProfile: Profile? = null }

            @Entity @AutoDao
            class Profile : RoomExEntity { @OneToOneEx(mappedWith = "mainProfile") @Ignore var author: Author? = null }
        """)

        assertEquals(emptyList<Any>(), result.errors)
        val relationDir = "de/garlenex/roomex/storage/model/relation/"
        // Exactly one relation file exists for the pair, because the mappedWith side reuses the
        // owner's table instead of getting its own.
        assertEquals(listOf("Rel_authors_main_profile.kt"),
            result.generated.keys.filter { it.startsWith(relationDir) }.map { it.removePrefix(relationDir) })
        val relation = result.file(relationDir + "Rel_authors_main_profile.kt")
        // The class is named exactly like the table, in lowercase, while its file name starts with
        // Rel_.
        assertTrue("@Entity(tableName = \"rel_authors_main_profile\")\npublic class rel_authors_main_profile(" in relation)
        // The no-argument constructor passes 0L for both parent and child id.
        assertTrue(") : RoomExRelationEntity(parentId, childId) {\n  public constructor() : this(0L, 0L)" in relation)
        val authorDao = result.file("de/garlenex/roomex/storage/AuthorDaoEx.kt")
        val profileDao = result.file("de/garlenex/roomex/storage/ProfileDaoEx.kt")
        // the owner records the table with true, the mappedWith side with false; neither names another table
        assertTrue("\"rel_authors_main_profile\" to true" in authorDao)
        assertTrue("\"rel_authors_main_profile\" to false" in profileDao)
        // Every rel_ name in both DAOs is this one table.
        assertEquals(setOf("rel_authors_main_profile"), Regex("rel_\\w+").findAll(authorDao + profileDao).map { it.value }.toSet())
    }

    @Test
    fun `valid relation pairs report nothing`() {
        // Each mappedWith points back to an unmapped property of matching kind: drivers to
        // Driver.cars, driver to Driver.parts, backup to mate, and rides and owned to Car.riders
        // and Car.owners through Linked<String>. Vehicle resolves to Car, its one entity, and
        // named takes Car from entityKClass although Anything is no entity.
        val result = runKsp("""
            interface Vehicle : RoomExEntity
            interface Linked<T> : RoomExEntity
            @Entity
            class Car : Vehicle, Linked<String> {
                @ManyToManyEx(mappedWith = "cars") @Ignore var drivers: MutableList<Driver>? = null
                @ManyToManyEx @Ignore var riders: MutableList<Driver>? = null
                @ManyToManyEx @Ignore var owners: MutableList<Driver>? = null
            }
            @Entity class Part : RoomExEntity { @ManyToOneEx(mappedWith = "parts") @Ignore var driver: Driver? = null }
            class Anything

            @Entity
            class Driver : RoomExEntity {
                @OneToOneEx @Ignore var vehicle: Vehicle? = null
                @OneToOneEx(mappedWith = "mate") @Ignore var backup: Driver? = null
                @OneToOneEx @Ignore var mate: Driver? = null
                @OneToManyEx @Ignore var parts: MutableList<Part>? = null
                @ManyToManyEx @Ignore var cars: MutableList<Car>? = null
                @ManyToOneEx(entityKClass = Car::class) @Ignore var named: Anything? = null
                // a generic type is resolved to its entity again for the second property
                @ManyToManyEx(mappedWith = "riders") @Ignore var rides: MutableList<Linked<String>>? = null
                @ManyToManyEx(mappedWith = "owners") @Ignore var owned: MutableList<Linked<String>>? = null
            }
        """)

        assertEquals(emptyList<Any>(), result.errors)
    }

    @Test
    fun `the rules shared by all relation annotations report against the property`() {
        // Each property breaks one rule. outside sits in a class without Entity, while the Owner
        // properties in turn lack Ignore, nullability or var.
        val result = runKsp("""
            @Entity class Child : RoomExEntity

            class NotAnEntity { @OneToOneEx @Ignore var outside: Child? = null }

            @Entity
            class Owner : RoomExEntity {
                @OneToOneEx var notIgnored: Child? = null
                @OneToOneEx @Ignore var notNullable: Child = Child()
                @OneToOneEx @Ignore val notMutable: Child? = null
            }
        """)

        // Each message is reported against the offending property's name, not its class.
        assertErrors(result,
            "Annotation OneToOneEx can only be used with entities decorated with the Room Entity annotation." to "outside",
            "Annotation OneToOneEx must be combined with the Room Ignore annotation." to "notIgnored",
            "The target of the OneToOneEx annotation must be nullable" to "notNullable",
            "The target of the OneToOneEx annotation must be mutable" to "notMutable")
    }

    /**
     * Each row holds an annotation, a wrong-shaped type with its message, a non-entity target, a
     * valid type and a second relation annotation. Row one puts OneToOneEx on MutableList<Child>?
     * (a collection), on Plain? (not a RoomExEntity), and next to ManyToManyEx. For the list
     * annotations the element type is checked, hence MutableList<Plain>?.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = [
        "OneToOneEx   | MutableList<Child>? | can not be used on a collection.      | Plain?              | Child?              | ManyToManyEx",
        "ManyToOneEx  | MutableList<Child>? | can not be used on a collection.      | Plain?              | Child?              | OneToOneEx",
        "OneToManyEx  | Child?              | can only be used on a list collection. | MutableList<Plain>? | MutableList<Child>? | ManyToOneEx",
        "ManyToManyEx | Child?              | can only be used on a list collection. | MutableList<Plain>? | MutableList<Child>? | OneToManyEx",
    ])
    fun `each validator checks the shape, the target entity and combined annotations`(
        annotation: String, wrongShape: String, shapeMessage: String, notEntity: String, valid: String, other: String
    ) {
        // combined uses the valid type, so the combination is its only fault.
        val result = runKsp("""
            class Plain
            @Entity class Child : RoomExEntity

            @Entity
            class Owner : RoomExEntity {
                @$annotation @Ignore var wrongShape: $wrongShape = null
                @$annotation @Ignore var notEntity: $notEntity = null
                @$annotation @$other @Ignore var combined: $valid = null
            }
        """)

        assertErrors(result,
            "Annotation $annotation $shapeMessage" to "wrongShape",
            "Annotation $annotation can only be used with entities implementing RoomExEntity." to "notEntity",
            "Annotation $annotation cannot be combined with other relation annotations." to "combined")
    }

    @Test
    fun `mappedWith must name another unmapped relation property of the target that points back`() {
        // Each Owner property breaks one mappedWith rule against Child. missing names no property,
        // plain has no relation annotation, and owners is ManyToManyEx where OneToOneEx is
        // required. third targets Third instead of Owner, mapped itself uses mappedWith, and
        // itself names the source property.
        val result = runKsp("""
            @Entity class Third : RoomExEntity

            @Entity
            class Child : RoomExEntity {
                var plain: String = ""
                @ManyToManyEx @Ignore var owners: MutableList<Owner>? = null
                @OneToOneEx @Ignore var third: Third? = null
                @OneToOneEx(mappedWith = "missing") @Ignore var mapped: Owner? = null
            }

            @Entity
            class Owner : RoomExEntity {
                @OneToOneEx(mappedWith = "missing") @Ignore var missing: Child? = null
                @OneToOneEx(mappedWith = "plain") @Ignore var noRelation: Child? = null
                @OneToOneEx(mappedWith = "owners") @Ignore var disallowed: Child? = null
                @OneToOneEx(mappedWith = "third") @Ignore var typeMismatch: Child? = null
                @OneToOneEx(mappedWith = "mapped") @Ignore var bothMapped: Child? = null
                @OneToOneEx(mappedWith = "itself") @Ignore var itself: Owner? = null
            }
        """)

        // Further errors, such as any raised for Child.mapped, do not fail the test.
        assertErrors(result,
            "mappedWith argument must reference an existing relation property in the target entity" to "missing",
            "Target field of mappedWith must be annotated with a relation annotation" to "noRelation",
            "Target field annotation mismatch. Allowed annotations: OneToOneEx" to "disallowed",
            "mappedWith type mismatch!" to "typeMismatch",
            "mappedWith argument can not be used while reference a relation property which already uses it" to "bothMapped",
            "Target field of mappedWith can not be the source field" to "itself")
    }
}
