/*
 * A room record with helpers that sort rooms by name, ignoring letter case, and that turn a room
 * map into an array of ids ordered by those names.
 */
package com.zenroza.mobile.model;

import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Map;

public class Room {

	public int id;
	public String name;
	public int section;

	public static class RoomComparator implements Comparator<Room> {
		@Override
		public int compare(Room o1, Room o2) {
			// Rooms without a name sort before named ones, and two nameless rooms compare as
			// equal.
			if (o1.name == null && o2.name == null)
				return 0;
			else
				if (o1.name == null)
					return -1;
				if (o2.name == null)
					return 1;
			return o1.name.compareToIgnoreCase(o2.name);
		}
	}

	public static void sortRooms(Room[] rooms) {
		Arrays.sort(rooms, new RoomComparator());
	}

	// Room ids sorted by name, preceded by 0.
	public static int[] getSortedRooms(Map<Integer, Room> allRooms) {
		Room[] rooms;
		try {
			// If the map changes while it is being copied, the room list falls back to empty, and
			// the result is then just {0}.
			rooms = allRooms.values().toArray(new Room[allRooms.size()]);
		} catch (ConcurrentModificationException | ArrayIndexOutOfBoundsException e) {
			rooms = new Room[0];
		}
		sortRooms(rooms);
		int[] array = new int[rooms.length + 1];
		int i = 0;
		// For example, Kitchen with id 5 and attic with id 9 produce {0, 9, 5}, because "attic"
		// sorts before "Kitchen" when case is ignored.
		array[i++] = 0;
		for (Room room : rooms)
			array[i++] = room.id;
		return array;
	}

	@Override
	public String toString() {
		return name;
	}
}
