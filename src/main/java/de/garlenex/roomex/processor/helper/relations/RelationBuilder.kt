/*
 * Builds a KotlinPoet class spec for a relation table. The given table name serves as both the
 * class name and its @Entity tableName. The class extends RoomExRelationEntity and forwards its
 * parentId and childId constructor arguments to it.
 */
package de.garlenex.roomex.processor.helper.relations

import androidx.room.Entity
import com.squareup.kotlinpoet.AnnotationSpec
import com.squareup.kotlinpoet.FunSpec
import com.squareup.kotlinpoet.TypeSpec
import de.garlenex.roomex.storage.model.relation.RoomExRelationEntity

/**
 * Builder for the relation entities
 */
class RelationBuilder(private var tableName: String) {

    /**
     * Returns the builder without calling build(), so callers can still add to it.
     */
    fun build(): TypeSpec.Builder {
        // The extra constructor passes 0L for both ids, which gives the class a no-argument
        // constructor.
        return TypeSpec.classBuilder(tableName)
            .addAnnotation(
                AnnotationSpec.builder(Entity::class).addMember("tableName = \"$tableName\"").build()
            )
            .superclass(RoomExRelationEntity::class)
            .primaryConstructor(
                FunSpec.constructorBuilder().addParameter("parentId", Long::class).addParameter("childId", Long::class)
                    .build()
            )
            .addFunction(FunSpec.constructorBuilder().callThisConstructor("0L", "0L").build())
            .addSuperclassConstructorParameter("parentId")
            .addSuperclassConstructorParameter("childId")
    }

}
