/*
 * Event with no fields; handlers only attach before and core actions.
 */
package kd.bos.olapServer2.metadata.events

class CreateMemberEvent : MetadataEvent()
