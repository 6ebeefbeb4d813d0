package com.example.sophiaquest.data

/**
 * Starter chores in display order; each starReward is what the chore awards.
 */
object DefaultChores {
    /**
     * schedule is a comma-separated list of day tokens, and entries without it are DAILY.
     * Some iconName values are emoji and others are plain names like "bed", so whatever renders
     * them must accept both forms. Titles repeat across a day, such as the two teeth-brushing
     * chores, so each gets a suffix to stay distinct; a new duplicate needs one too. "Good
     * comments!" chores award 2 stars, the rest 1.
     */
    val list = listOf(
        Task(title = "Brush my teeth", iconName = "brush_teeth", starReward = 1),
        Task(title = "Make my bed", iconName = "bed", starReward = 1),
        Task(title = "Put away toys in bedroom", iconName = "🧸", starReward = 1),
        Task(title = "Get dressed", iconName = "👕", starReward = 1),
        Task(title = "Do my hair", iconName = "🎀", starReward = 1),
        Task(title = "Eat breakfast", iconName = "🍳", starReward = 1),
        Task(title = "Put breakfast dishes in sink", iconName = "🍽️", starReward = 1),
        Task(title = "Put on shoes", iconName = "👟", starReward = 1),
        Task(title = "Morning sight words", iconName = "📝", starReward = 1),
        Task(title = "Feed the dog (Morning)", iconName = "🐶", starReward = 1),
        
        Task(title = "Taekwondo: Be on time!", iconName = "🥋", starReward = 1, schedule = "Mon,Wed,Fri"),
        Task(title = "Taekwondo: Listen to instructor", iconName = "🥋", starReward = 1, schedule = "Mon,Wed,Fri"),
        Task(title = "Taekwondo: Good comments!", iconName = "🥋", starReward = 2, schedule = "Mon,Wed,Fri"),
        
        Task(title = "Eat lunch", iconName = "🍳", starReward = 1, schedule = "Sat,Sun,Holiday"),
        Task(title = "Put lunch dishes in sink", iconName = "🍽️", starReward = 1, schedule = "Sat,Sun,Holiday"),
        Task(title = "Take a nap", iconName = "😴", starReward = 1, schedule = "Sat,Sun,Holiday"),
        Task(title = "Read a book (Afternoon)", iconName = "book", starReward = 1, schedule = "Sat,Sun,Holiday"),
        Task(title = "Afternoon sight words", iconName = "📝", starReward = 1, schedule = "Sat,Sun,Holiday"),
        Task(title = "Water the plants", iconName = "plants", starReward = 1),
        
        Task(title = "Swim class: Be on time!", iconName = "🏊", starReward = 1, schedule = "Wed"),
        Task(title = "Swim class: Listen to teacher", iconName = "🏊", starReward = 1, schedule = "Wed"),
        Task(title = "Swim class: Good comments!", iconName = "🏊", starReward = 2, schedule = "Wed"),
        
        Task(title = "Eat dinner", iconName = "🍲", starReward = 1),
        Task(title = "Put dinner dishes in sink", iconName = "🍽️", starReward = 1),
        Task(title = "Feed the dog (Evening)", iconName = "🐶", starReward = 1),
        Task(title = "Evening sight words", iconName = "📝", starReward = 1),
        Task(title = "Put on pajamas", iconName = "🌙", starReward = 1),
        Task(title = "Brush my teeth (Nighttime)", iconName = "brush_teeth", starReward = 1),
        Task(title = "Put on bonnet", iconName = "👒", starReward = 1),
        Task(title = "Read books", iconName = "book", starReward = 1),
        Task(title = "Say prayers", iconName = "🙏", starReward = 1)
    )
}
