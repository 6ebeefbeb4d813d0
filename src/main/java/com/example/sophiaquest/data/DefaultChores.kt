package com.example.sophiaquest.data

/**
 * Starter chores in display order; each stars value is what the chore awards.
 */
object DefaultChores {
    /**
     * dayLimit is a comma-separated list of day tokens, and entries without it carry no day limit.
     * Some iconName values are emoji and others are plain names like "bed", so whatever renders
     * them must accept both forms. Titles repeat across a day, such as the two teeth-brushing
     * chores, so each gets a suffix to stay distinct; a new duplicate needs one too. "Good
     * comments!" chores award 2 stars, the rest 1.
     */
    val list = listOf(
        Task(title = "Brush my teeth", iconName = "brush_teeth", stars = 1),
        Task(title = "Make my bed", iconName = "bed", stars = 1),
        Task(title = "Put away toys in bedroom", iconName = "🧸", stars = 1),
        Task(title = "Get dressed", iconName = "👕", stars = 1),
        Task(title = "Do my hair", iconName = "🎀", stars = 1),
        Task(title = "Eat breakfast", iconName = "🍳", stars = 1),
        Task(title = "Put breakfast dishes in sink", iconName = "🍽️", stars = 1),
        Task(title = "Put on shoes", iconName = "👟", stars = 1),
        Task(title = "Morning sight words", iconName = "📝", stars = 1),
        Task(title = "Feed the dog (Morning)", iconName = "🐶", stars = 1),
        
        Task(title = "Taekwondo: Be on time!", iconName = "🥋", stars = 1, dayLimit = "Mon,Wed,Fri"),
        Task(title = "Taekwondo: Listen to instructor", iconName = "🥋", stars = 1, dayLimit = "Mon,Wed,Fri"),
        Task(title = "Taekwondo: Good comments!", iconName = "🥋", stars = 2, dayLimit = "Mon,Wed,Fri"),
        
        Task(title = "Eat lunch", iconName = "🍳", stars = 1, dayLimit = "Sat,Sun,Holiday"),
        Task(title = "Put lunch dishes in sink", iconName = "🍽️", stars = 1, dayLimit = "Sat,Sun,Holiday"),
        Task(title = "Take a nap", iconName = "😴", stars = 1, dayLimit = "Sat,Sun,Holiday"),
        Task(title = "Read a book (Afternoon)", iconName = "book", stars = 1, dayLimit = "Sat,Sun,Holiday"),
        Task(title = "Afternoon sight words", iconName = "📝", stars = 1, dayLimit = "Sat,Sun,Holiday"),
        Task(title = "Water the plants", iconName = "plants", stars = 1),
        
        Task(title = "Swim class: Be on time!", iconName = "🏊", stars = 1, dayLimit = "Wed"),
        Task(title = "Swim class: Listen to teacher", iconName = "🏊", stars = 1, dayLimit = "Wed"),
        Task(title = "Swim class: Good comments!", iconName = "🏊", stars = 2, dayLimit = "Wed"),
        
        Task(title = "Eat dinner", iconName = "🍲", stars = 1),
        Task(title = "Put dinner dishes in sink", iconName = "🍽️", stars = 1),
        Task(title = "Feed the dog (Evening)", iconName = "🐶", stars = 1),
        Task(title = "Evening sight words", iconName = "📝", stars = 1),
        Task(title = "Put on pajamas", iconName = "🌙", stars = 1),
        Task(title = "Brush my teeth (Nighttime)", iconName = "brush_teeth", stars = 1),
        Task(title = "Put on bonnet", iconName = "👒", stars = 1),
        Task(title = "Read books", iconName = "book", stars = 1),
        Task(title = "Say prayers", iconName = "🙏", stars = 1)
    )
}
