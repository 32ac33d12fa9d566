// Stand-in for the IDE platform's workspace model storage: entities, their sources and builders, and storages
// (a snapshot, and a mutable one that an update changes).
package com.intellij.platform.workspace.storage

import com.intellij.platform.workspace.storage.url.VirtualFileUrl

/** Where an entity comes from; a storage replaces the entities of a source together. */
interface EntitySource

interface WorkspaceEntity {
  val entitySource: EntitySource

  interface Builder<T : WorkspaceEntity> {
    var entitySource: EntitySource
  }
}

/** The base of the builders that an entity's generated implementation gives; [build] makes the entity. */
abstract class ModifiableWorkspaceEntityBase<T : WorkspaceEntity> {
  abstract fun build(): T
}

/** The type of an entity, as its companion object; builders come from `<Entity>Impl.Builder`. */
abstract class EntityType<E : WorkspaceEntity, B : WorkspaceEntity.Builder<E>> {
  @Suppress("UNCHECKED_CAST")
  fun builder(): B = Class.forName(javaClass.enclosingClass.name + "Impl\$Builder").getDeclaredConstructor().newInstance() as B
}

@Target(AnnotationTarget.CLASS)
annotation class GeneratedCodeApiVersion(val version: Int)

fun interface VirtualFileUrlIndex {
  fun findEntitiesByUrl(fileUrl: VirtualFileUrl): Sequence<WorkspaceEntity>
}

open class EntityStorage internal constructor(entities: Collection<WorkspaceEntity>) {
  internal val entities: MutableList<WorkspaceEntity> = ArrayList(entities)

  fun entitiesBySource(sourceFilter: (EntitySource) -> Boolean): Sequence<WorkspaceEntity> =
    entities.filter { sourceFilter(it.entitySource) }.asSequence()

  fun <E : WorkspaceEntity> entities(entityClass: Class<E>): Sequence<E> = entities.filterIsInstance(entityClass).asSequence()

  /** Finds entities by the URLs their properties hold. */
  fun getVirtualFileUrlIndex(): VirtualFileUrlIndex = VirtualFileUrlIndex { url ->
    entities.filter { entity ->
      entity.javaClass.methods.any { it.parameterCount == 0 && it.returnType == VirtualFileUrl::class.java && it.invoke(entity) == url }
    }.asSequence()
  }
}

class MutableEntityStorage private constructor(entities: Collection<WorkspaceEntity>) : EntityStorage(entities) {
  fun <T : WorkspaceEntity> addEntity(entity: WorkspaceEntity.Builder<T>): T =
    (entity as ModifiableWorkspaceEntityBase<*>).build().also { entities.add(it) } as T

  /**
   * Removes only this entity, where the platform also removes its children.
   */
  fun removeEntity(entity: WorkspaceEntity): Boolean = entities.removeIf { it === entity }

  /**
   * Adds every entity of builder, even ones already here, where the platform applies only its
   * changes.
   */
  fun applyChangesFrom(builder: MutableEntityStorage) {
    entities.addAll(builder.entities)
  }

  /** Replaces the entities whose source passes [sourceFilter] with those of [replaceWith]. */
  fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: EntityStorage) {
    entities.removeIf { sourceFilter(it.entitySource) }
    entities.addAll(replaceWith.entities.filter { sourceFilter(it.entitySource) })
  }

  fun toSnapshot(): EntityStorage = EntityStorage(entities)

  companion object {
    @JvmStatic
    fun create(): MutableEntityStorage = MutableEntityStorage(emptyList())

    @JvmStatic
    fun from(storage: EntityStorage): MutableEntityStorage = MutableEntityStorage(storage.entities)
  }
}
